package live.videosdk.rtc.android.lib.tracing

/**
 * Event categories for filtering semantics:
 * INTERNAL, DEBUG, REALTIME, TELEMETRY, WARN, ERROR, BACKEND_ERROR.
 * TELEMETRY is the default.
 */
enum class EventCategory {
    INTERNAL,
    DEBUG,
    REALTIME,
    TELEMETRY,
    WARN,
    ERROR,
    BACKEND_ERROR;

    companion object {
        val DEFAULT = TELEMETRY
    }
}
