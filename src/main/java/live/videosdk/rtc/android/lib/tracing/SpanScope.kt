/*
 * Immutable record of a started span, where targetMask 0 and a null dashboardLog are the defaults.
 */
package live.videosdk.rtc.android.lib.tracing

data class SpanScope(
    val id: String,
    val name: String,
    val startTime: Long,
    val attributes: Map<String, String>,
    val parentId: String?,
    val category: EventCategory = EventCategory.DEBUG,
    val targetMask: Int = 0,
    val dashboardLog: Boolean? = null,
)
