/*
 * Holds one immutable tracing record: id, name, timestamp and kind, with a nullable parentId;
 * every other field has a default.
 */
package live.videosdk.rtc.android.lib.tracing

data class InspectorEvent(
    val id: String,
    val name: String,
    val parentId: String?,
    val timestamp: Long,
    val type: EventType,
    val durationMs: Long? = null,
    val success: Boolean? = null,
    val message: String? = null,
    val attributes: Map<String, String> = emptyMap(),
    val category: EventCategory = EventCategory.TELEMETRY,
    val component: String? = null,
    val depth: Int = 0
) {
    /**
     * Marks whether a record opens or closes a span, or is a plain event or log.
     */
    enum class EventType {
        SPAN_STARTED,
        SPAN_ENDED,
        EVENT,
        LOG
    }
}
