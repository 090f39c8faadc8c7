package live.videosdk.rtc.android.lib.tracing

/**
 * A destination of SdkTracer's spans and events (logcat, inspector, backend logs, telemetry).
 * SdkTracer hands a span or event to an output whose [outputBit] is in the routed target mask
 * and whose [subscribedCategories] hold the event's category.
 */
interface TraceOutput {
    val outputBit: Int
    val subscribedCategories: Set<EventCategory>
    val canAccessSensitiveData: Boolean
    val respectsLogLevel: Boolean get() = true

    fun setLogLevel(level: LogLevel) {}
    fun clearHistory() {}

    fun onSpanStarted(
        id: String,
        name: String,
        parentId: String?,
        attributes: Map<String, String>,
        category: EventCategory,
        dashboardLog: Boolean? = null
    )

    fun onSpanEnded(
        id: String,
        name: String,
        durationMs: Long,
        success: Boolean,
        message: String,
        attributes: Map<String, String>,
        category: EventCategory,
        dashboardLog: Boolean? = null
    )

    fun onEvent(
        name: String,
        attributes: Map<String, String>,
        parentId: String?,
        category: EventCategory,
        success: Boolean? = null,
        dashboardLog: Boolean? = null
    )
}
