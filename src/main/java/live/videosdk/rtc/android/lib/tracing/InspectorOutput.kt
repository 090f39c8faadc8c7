/*
 * Turns tracing callbacks (span starts, span ends and standalone events) into InspectorEvent
 * records, keeps the newest of them in a bounded list guarded by its own lock, and passes each new
 * record to the optional listener. onSpanStarted and onSpanEnded share spanInfoMap: a start saves
 * the span's depth, component and parent, and the matching end takes them back out. An end with no
 * recorded start gets depth 0 and a null parentId. The count and query methods scan the buffer
 * under the same lock that addEvent uses.
 */
package live.videosdk.rtc.android.lib.tracing

import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Advanced tracing output for the VideoSDK RTC Inspector.
 *
 * It buffers events in memory (circular buffer) and notifies listeners of new events.
 */
class InspectorOutput @JvmOverloads constructor(
    initialBufferSize: Int = 500,
    override val subscribedCategories: Set<EventCategory> = DEFAULT_CATEGORIES,
    override val canAccessSensitiveData: Boolean = true
) : TraceOutput {

    override val outputBit: Int = OutputTarget.TO_INSPECTOR.bit

    /**
     * The setter clamps values to 50..2000 (setting 10 gives 50) and drops the oldest entries
     * until the buffer fits. The constructor's initialBufferSize is assigned directly to the
     * field, so it bypasses this clamp.
     */
    var maxBufferSize: Int = initialBufferSize
        set(value) {
            field = value.coerceIn(50, 2000)
            synchronized(buffer) { while (buffer.size > maxBufferSize) buffer.removeAt(0) }
        }

    /**
     * Compared with a strict greater-than by both onSpanEnded and getSlowOpCount, so a span of
     * exactly 2000 ms is not slow.
     */
    var slowOpThresholdMs: Long = 2000L

    private val buffer = Collections.synchronizedList(mutableListOf<InspectorEvent>())
    var listener: InspectorListener? = null

    // Track span info for depth and parentId computation
    private data class SpanInfo(val depth: Int, val category: EventCategory, val component: String?, val parentId: String?)
    /**
     * Holds one entry per span that has started but not yet ended. The entry stays until
     * onSpanEnded, clear or clearHistory removes it.
     */
    private val spanInfoMap = ConcurrentHashMap<String, SpanInfo>()
    
    // Configured log level (NONE/ERROR/WARN/INFO/DEBUG/ALL). Used when respectsLogLevel
    // is true to filter events based on visible categories for each level.
    private var configuredLevel: LogLevel = LogLevel.INFO

    companion object {
        val DEFAULT_CATEGORIES: Set<EventCategory> = setOf(
            EventCategory.DEBUG,
            EventCategory.REALTIME,
            EventCategory.TELEMETRY,
            EventCategory.WARN,
            EventCategory.ERROR,
            EventCategory.BACKEND_ERROR
        )
    }

    fun getEvents(): List<InspectorEvent> = synchronized(buffer) { buffer.toList() }
    
    fun clear() { 
        buffer.clear() 
        spanInfoMap.clear()
    }

    fun getEventCount(): Int = buffer.size

    fun getErrorCount(): Int = synchronized(buffer) {
        // Counts a failed event of any category as an error. BACKEND_ERROR events that did not
        // fail are not counted.
        buffer.count { it.success == false || it.category == EventCategory.ERROR }
    }

    fun getWarningCount(): Int = synchronized(buffer) {
        buffer.count { it.category == EventCategory.WARN }
    }

    fun getComponents(): Set<String> = synchronized(buffer) {
        buffer.mapNotNull { it.component }.toSet()
    }

    fun getSlowOpCount(): Int = synchronized(buffer) {
        // Failed spans are left out, the same rule onSpanEnded uses for its slow marker.
        buffer.count { it.durationMs != null && it.durationMs!! > slowOpThresholdMs && it.success != false }
    }

    override fun setLogLevel(level: LogLevel) {
        configuredLevel = level
    }

    override fun clearHistory() {
        buffer.clear()
        spanInfoMap.clear()
    }

    override fun onSpanStarted(id: String, name: String, parentId: String?, attributes: Map<String, String>, category: EventCategory, dashboardLog: Boolean?) {
        // Compute depth based on parent's depth
        val parentDepth = if (parentId != null) {
            // If the parent is not in spanInfoMap, it counts as depth 0, so the child gets depth
            // 1. A root is 0, its child 1 and a grandchild 2.
            spanInfoMap[parentId]?.depth ?: 0
        } else 0
        val depth = if (parentId != null) parentDepth + 1 else 0
        
        // Extract component if present
        val component = attributes["component"]
        
        // Store span info for later onSpanEnded
        spanInfoMap[id] = SpanInfo(depth, category, component, parentId)
        // The span info is saved before this level check, so a hidden span still gives depth to
        // its children and can still be ended.
        if (respectsLogLevel && !LogLevel.shouldShow(category, configuredLevel)) return

        // The component already has its own field, so it is removed from the attribute map.
        val stringAttrs = attributes
            .filterKeys { it != "component" }
            .mapValues { it.value.toString() }
        addEvent(
            InspectorEvent(
                id = id,
                name = name,
                parentId = parentId,
                timestamp = System.currentTimeMillis(),
                type = InspectorEvent.EventType.SPAN_STARTED,
                attributes = stringAttrs,
                category = category,
                component = component,
                depth = depth
            )
        )
    }

    override fun onSpanEnded(id: String, name: String, durationMs: Long, success: Boolean, message: String, attributes: Map<String, String>, category: EventCategory, dashboardLog: Boolean?) {
        // Get stored span info
        val spanInfo = spanInfoMap.remove(id)
        val depth = spanInfo?.depth ?: 0
        val component = spanInfo?.component ?: attributes["component"]
        val parentId = spanInfo?.parentId

        // Detect if span was slow (only warn on successful ones — failures flagged via success=false)
        var finalMessage = message
        // With the 2000 ms threshold, a successful 2500 ms span gets a message like "⚠️ msg (Slow:
        // 2500ms)". A failed span keeps its message unchanged.
        if (durationMs > slowOpThresholdMs && success) {
            finalMessage = "⚠️ $message (Slow: ${durationMs}ms)"
        }

        val stringAttrs = attributes
            .filterKeys { it != "component" }

        addEvent(
            InspectorEvent(
                id = id,
                name = name,
                parentId = parentId,
                timestamp = System.currentTimeMillis(),
                type = InspectorEvent.EventType.SPAN_ENDED,
                durationMs = durationMs,
                success = success,
                message = finalMessage,
                attributes = stringAttrs,
                category = category,
                component = component,
                depth = depth
            )
        )
    }

    override fun onEvent(name: String, attributes: Map<String, String>, parentId: String?, category: EventCategory, success: Boolean?, dashboardLog: Boolean?) {
        // This check runs before anything else. Events are never added to spanInfoMap, so an event
        // cannot be a parent for depth.
        if (respectsLogLevel && !LogLevel.shouldShow(category, configuredLevel)) return

        // Compute depth based on parent's depth
        val parentDepth = if (parentId != null) {
            spanInfoMap[parentId]?.depth ?: 0
        } else 0
        val depth = if (parentId != null) parentDepth + 1 else 0
        
        // Extract component if present
        val component = attributes["component"]
        
        val stringAttrs = attributes
            .filterKeys { it != "component" && it != "category" }

        addEvent(
            InspectorEvent(
                id = UUID.randomUUID().toString(),
                name = name,
                parentId = parentId,
                timestamp = System.currentTimeMillis(),
                type = InspectorEvent.EventType.EVENT,
                success = success,
                attributes = stringAttrs,
                category = category,
                component = component,
                depth = depth
            )
        )
    }

    private fun addEvent(event: InspectorEvent) {
        synchronized(buffer) {
            // When the buffer is full, the oldest entry is removed first. With a limit of 500, the
            // 501st event pushes out index 0.
            if (buffer.size >= maxBufferSize) {
                buffer.removeAt(0)
            }
            buffer.add(event)
        }
        // The listener is called after the lock is released, on the caller's thread, so a slow
        // listener does not block other threads from writing to the buffer.
        listener?.onNewEvent(event)
    }
}
