/*
 * Renders trace spans and one-off events as indented lines in Android logcat, picking the logcat
 * priority from each event's category. A start records the span's depth and component in a shared
 * concurrent map, and the matching end removes that entry. Because of this, nesting depends on
 * each parent span having started before its children and not yet ended. `setLogLevel` sets the
 * threshold that every callback checks when `respectsLogLevel` is true.
 */
package live.videosdk.rtc.android.lib.tracing

import android.util.Log
import java.util.concurrent.ConcurrentHashMap

class ClientLogcatOutput @JvmOverloads constructor(
    private val tag: String = "VideoSDK",
    override val subscribedCategories: Set<EventCategory> = DEFAULT_CATEGORIES,
    override val canAccessSensitiveData: Boolean = false,
    override val respectsLogLevel: Boolean = true
) : TraceOutput {
    
    companion object {
        /**
         * The default subscription leaves out INTERNAL and REALTIME.
         */
        val DEFAULT_CATEGORIES = setOf(
            EventCategory.TELEMETRY,
            EventCategory.DEBUG,
            EventCategory.WARN,
            EventCategory.ERROR,
            EventCategory.BACKEND_ERROR
        )
    }
    
    override val outputBit: Int = OutputTarget.TO_CLIENT_LOGCAT.bit

    // Track configured log level
    private var configuredLevel: LogLevel = LogLevel.INFO

    /**
     * Holds one entry per open span, keyed by span id, from `onSpanStarted` until `onSpanEnded`.
     * The map is concurrent, so callbacks may arrive from different threads.
     */
    private val spanInfoMap = ConcurrentHashMap<String, SpanInfo>()
    private data class SpanInfo(val depth: Int, val category: EventCategory, val component: String? = null)

    override fun setLogLevel(level: LogLevel) {
        configuredLevel = level
    }

    /**
     * After clearing, children of open spans get depth 1 and their ends fall back to depth 0.
     */
    fun clearSpanHistory() {
        spanInfoMap.clear()
    }

    override fun clearHistory() {
        clearSpanHistory()
    }
    
    /**
     * Each level adds one four-character segment, so depth 2 gives "|   |   ".
     */
    private fun getIndent(depth: Int): String {
        return if (depth > 0) {
            "|   ".repeat(depth)
        } else {
            ""
        }
    }
    
    override fun onSpanStarted(
        id: String,
        name: String,
        parentId: String?,
        attributes: Map<String, String>,
        category: EventCategory,
        dashboardLog: Boolean?
    ) {
        // A child sits one level below its recorded parent. A parent at depth 1 gives 2, and an
        // unknown parent id gives 1.
        val depth = if (parentId != null) {
            (spanInfoMap[parentId]?.depth ?: 0) + 1
        } else {
            0
        }

        // The span is recorded before the level check, so children of a filtered-out span still
        // indent correctly and its end can find its depth.
        spanInfoMap[id] = SpanInfo(depth, category, attributes["component"])

        // Category-based log level check
        if (respectsLogLevel && !LogLevel.shouldShow(category, configuredLevel)) {
            return
        }

        val indent = getIndent(depth)
        val componentTag = formatComponentTag(attributes)
        val displayAttrs = attributes.filterKeys { it != "component" }
        val attrString = if (displayAttrs.isNotEmpty()) {
            " { ${displayAttrs.entries.joinToString(", ") { "${it.key}: ${it.value}" }} }"
        } else ""

        // For example, depth 1 with component "media" and attribute a=b gives "|   ▶ [media] join
        // { a: b }".
        val logMsg = "${indent}▶${componentTag} ${name}${attrString}"

        // Level-based logcat routing
        when (category) {
            EventCategory.ERROR, EventCategory.BACKEND_ERROR -> Log.e(tag, logMsg)
            EventCategory.WARN -> Log.w(tag, logMsg)
            EventCategory.DEBUG -> Log.d(tag, logMsg)
            else -> Log.i(tag, logMsg)
        }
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
        // The entry is removed before filtering, so hidden spans do not pile up in the map. A span
        // with no start entry ends at depth 0.
        val spanInfo = spanInfoMap.remove(id)
        val depth = spanInfo?.depth ?: 0

        // Category-based log level check
        if (respectsLogLevel && !LogLevel.shouldShow(category, configuredLevel)) {
            return
        }

        val indent = getIndent(depth)
        val statusSymbol = if (success) "✓" else "✗"
        // The message is appended only when it is neither empty nor exactly "SUCCESS".
        val msg = if (message != "SUCCESS" && message.isNotEmpty()) " - $message" else ""

        val component = spanInfo?.component
        // The component recorded at start wins over any component in the end attributes.
        val componentTag = if (component != null) " [$component]" else formatComponentTag(attributes)

        val logMsg = "${indent}◀${componentTag} ${name} (${durationMs} ms $statusSymbol)${msg}"

        // Category-based log routing
        if (!success) {
            Log.e(tag, logMsg)
        } else if (category == EventCategory.WARN) {
            Log.w(tag, logMsg)
        } else if (category == EventCategory.DEBUG) {
            Log.d(tag, logMsg)
        } else {
            Log.i(tag, logMsg)
        }
    }
    
    override fun onEvent(
        name: String,
        attributes: Map<String, String>,
        parentId: String?,
        category: EventCategory,
        success: Boolean?,
        dashboardLog: Boolean?
    ) {
        // Category-based log level check
        if (respectsLogLevel && !LogLevel.shouldShow(category, configuredLevel)) {
            return
        }

        // Events take a depth from their parent but are never stored, so they cannot act as
        // parents.
        val depth = if (parentId != null) {
            (spanInfoMap[parentId]?.depth ?: 0) + 1
        } else {
            0
        }
        val indent = getIndent(depth)
        val componentTag = formatComponentTag(attributes)
        val displayAttrs = attributes.filterKeys { it != "component" }
        val attrString = if (displayAttrs.isNotEmpty()) {
            " { ${displayAttrs.entries.joinToString(", ") { "${it.key}: ${it.value}" }} }"
        } else ""

        val logMsg = "${indent}⚡${componentTag} ${name}${attrString}"

        when (category) {
            EventCategory.ERROR, EventCategory.BACKEND_ERROR -> Log.e(tag, logMsg)
            EventCategory.WARN -> Log.w(tag, logMsg)
            // REALTIME events go to debug here, while REALTIME span starts and ends fall through
            // to info.
            EventCategory.DEBUG, EventCategory.REALTIME -> Log.d(tag, logMsg)
            else -> Log.i(tag, logMsg)
        }
    }

    private fun formatComponentTag(attributes: Map<String, String>): String {
        val component = attributes["component"]
        return if (component != null) {
            " [$component]"
        } else {
            ""
        }
    }
}
