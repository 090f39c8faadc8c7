/*
 * Keeps a map from tracer span ids to live OpenTelemetry spans, so that a span's start, its end
 * and any child spans or events can be linked by id. If a parent id has no stored span, the child
 * span or event is passed no parent. Spans started while telemetry is absent are never stored, so
 * their end callback finds nothing and is dropped.
 */
package live.videosdk.rtc.android.lib.tracing

import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.StatusCode
import java.util.concurrent.ConcurrentHashMap
import live.videosdk.rtc.android.lib.openTelemetry.VideoSDKTelemetry

/**
 * TraceOutput that hands spans and events to VideoSDKTelemetry (OpenTelemetry). The telemetry
 * instance exists only once a meeting has read its server config, so it is looked up on every
 * callback and nothing is sent before that.
 */
class TelemetryOutput @JvmOverloads constructor(
    override val subscribedCategories: Set<EventCategory> = DEFAULT_CATEGORIES,
    override val canAccessSensitiveData: Boolean = false
) : TraceOutput {

    companion object {
        val DEFAULT_CATEGORIES = setOf(EventCategory.TELEMETRY, EventCategory.ERROR)
    }

    override val outputBit: Int = OutputTarget.TO_TELEMETRY.bit

    private val spans = ConcurrentHashMap<String, Span>()

    override fun setLogLevel(level: LogLevel) {}

    /**
     * Clearing forgets open spans without completing them, so their later end callbacks are
     * dropped.
     */
    override fun clearHistory() {
        spans.clear()
    }

    override fun onSpanStarted(
        id: String,
        name: String,
        parentId: String?,
        attributes: Map<String, String>,
        category: EventCategory,
        dashboardLog: Boolean?
    ) {
        val telemetry = VideoSDKTelemetry.getInstance() ?: return
        val span = telemetry.trace(name, attributes, parentId?.let { spans[it] }) ?: return
        spans[id] = span
    }

    override fun onSpanEnded(
        id: String,
        name: String,
        durationMs: Long,
        success: Boolean,
        message: String,
        attributes: Map<String, String>,
        category: EventCategory,
        dashboardLog: Boolean?
    ) {
        // The span is removed before it is completed, so a second end for the same id does
        // nothing.
        val span = spans.remove(id) ?: return
        VideoSDKTelemetry.getInstance()?.completeSpan(span, if (success) StatusCode.OK else StatusCode.ERROR, message)
    }

    override fun onEvent(
        name: String,
        attributes: Map<String, String>,
        parentId: String?,
        category: EventCategory,
        success: Boolean?,
        dashboardLog: Boolean?
    ) {
        val telemetry = VideoSDKTelemetry.getInstance() ?: return
        // A null success gives no status and no status message, while true or false also passes
        // the event's name as the status message.
        val status = success?.let { if (it) StatusCode.OK else StatusCode.ERROR }
        telemetry.traceAutoComplete(name, attributes, parentId?.let { spans[it] }, status, status?.let { name })
    }
}
