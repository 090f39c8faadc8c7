package live.videosdk.rtc.android.lib.tracing

/**
 * Log level used to filter which [EventCategory]s a tracing output surfaces.
 */
enum class LogLevel(val visibleCategories: Set<EventCategory>) {
    /** Suppresses all categories. */
    NONE(emptySet()),

    /** Surfaces BACKEND_ERROR and ERROR only. */
    ERROR(setOf(EventCategory.BACKEND_ERROR, EventCategory.ERROR)),

    /** Surfaces WARN and above (BACKEND_ERROR, ERROR, WARN). */
    WARN(setOf(EventCategory.BACKEND_ERROR, EventCategory.ERROR, EventCategory.WARN)),

    /** Surfaces TELEMETRY and above (BACKEND_ERROR, ERROR, WARN, TELEMETRY). Default. */
    INFO(setOf(
        EventCategory.BACKEND_ERROR,
        EventCategory.ERROR,
        EventCategory.WARN,
        EventCategory.TELEMETRY
    )),

    /** Surfaces DEBUG and above. */
    DEBUG(setOf(
        EventCategory.BACKEND_ERROR,
        EventCategory.ERROR,
        EventCategory.WARN,
        EventCategory.TELEMETRY,
        EventCategory.DEBUG
    )),

    /** Surfaces all categories including REALTIME. */
    ALL(setOf(
        EventCategory.BACKEND_ERROR,
        EventCategory.ERROR,
        EventCategory.WARN,
        EventCategory.TELEMETRY,
        EventCategory.DEBUG,
        EventCategory.REALTIME
    ));

    companion object {
        val DEFAULT: LogLevel = INFO

        /** Whether the given [category] should be surfaced at [configuredLevel]. */
        @JvmStatic
        fun shouldShow(category: EventCategory, configuredLevel: LogLevel): Boolean {
            return configuredLevel.visibleCategories.contains(category)
        }
    }
}
