package live.videosdk.rtc.android.lib.tracing

import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * Simple LogCat output for debugging and development.
 *
 * **Subscribed categories:** INTERNAL, DEBUG, TELEMETRY, WARN, ERROR, BACKEND_ERROR, REALTIME
 *
 * When started:
 * - span_started: ▶ [Component] SpanName { key: value }
 * - span_ended: ◀ [Component] SpanName (durationMs ms ✓ / ✗) - message
 *
 * Indentation reflects the span hierarchy based on parent-child relationships.
 *
 * Component tag is included only when present in attributes or span info.
 *
 * @param tag The LogCat tag to use (default: "VideoSDK_Dev")
 * @param subscribedCategories Event categories to receive (default: INTERNAL + DEBUG + TELEMETRY + WARN + ERROR + BACKEND_ERROR + REALTIME)
 * @param canAccessSensitiveData Whether this output can access sensitive data (default: false)
 * @param respectsLogLevel Whether to filter logs based on Log Level (default: false)
 */
class LogcatOutput @JvmOverloads constructor(
    private val tag: String = "VideoSDK_Dev",
    override val subscribedCategories: Set<EventCategory> = DEFAULT_CATEGORIES,
    override val canAccessSensitiveData: Boolean = false,
    override val respectsLogLevel: Boolean = false
) : TraceOutput {
    
    companion object {
        /** Default event categories subscribed by LogcatOutput */
        val DEFAULT_CATEGORIES = setOf(
            EventCategory.INTERNAL,
            EventCategory.DEBUG,
            EventCategory.TELEMETRY,
            EventCategory.WARN,
            EventCategory.ERROR,
            EventCategory.BACKEND_ERROR,
            EventCategory.REALTIME
        )
    }
    
    override val outputBit: Int = OutputTarget.TO_LOGCAT.bit
    private var configuredLevel: LogLevel = LogLevel.INFO

    override fun setLogLevel(level: LogLevel) {
        configuredLevel = level
    }

    // Track span depths, categories and components for indentation and component tags
    private data class SpanInfo(
        val depth: Int,
        val category: EventCategory,
        val component: String? = null
    )
    private val spanInfoMap = ConcurrentHashMap<String, SpanInfo>()

    /**
     * Clear all span history.
     */
    fun clearSpanHistory() {
        spanInfoMap.clear()
    }

    override fun clearHistory() {
        clearSpanHistory()
    }
    
    private fun getIndent(depth: Int): String {
        return if (depth > 0) "|   ".repeat(depth) else ""
    }

    override fun onSpanStarted(
        id: String,
        name: String,
        parentId: String?,
        attributes: Map<String, String>,
        category: EventCategory,
        dashboardLog: Boolean?
    ) {
        val depth = parentId?.let { (spanInfoMap[it]?.depth ?: 0) + 1 } ?: 0
        val spanInfo = SpanInfo(depth, category, attributes["component"])
        spanInfoMap[id] = spanInfo

        if (respectsLogLevel) {
            if (!LogLevel.shouldShow(category, configuredLevel)) return
        }

        val indent = getIndent(depth)

        // Format component tag if present: " [Component]"
        val componentTag = formatComponentTag(attributes)

        // Format: ▶[Component] SpanName { key: value }
        // Filter out 'component' from the display attributes since it's already shown in the tag
        val simpleAttrs = attributes.filterKeys { it != "component" }
        val attrString = if (simpleAttrs.isNotEmpty()) {
            " { ${simpleAttrs.entries.joinToString(", ") { "${it.key}: ${it.value}" }} }"
        } else ""
        val logMessage = "${indent}▶${componentTag} $name$attrString"
        when (category) {
            EventCategory.ERROR, EventCategory.BACKEND_ERROR -> Log.e(tag, logMessage)
            EventCategory.WARN -> Log.w(tag, logMessage)
            EventCategory.DEBUG -> Log.d(tag, logMessage)
            EventCategory.INTERNAL -> Log.v(tag, logMessage)
            else -> Log.i(tag, logMessage)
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
        val spanInfo = spanInfoMap.remove(id)
        val depth = spanInfo?.depth ?: 0

        if (respectsLogLevel) {
            if (!LogLevel.shouldShow(category, configuredLevel)) return
        }
        val indent = getIndent(depth)
        val statusIcon = if (success) "✓" else "✗"

        // Append the message unless it is empty or "SUCCESS"
        val errorSuffix = if (message != "SUCCESS" && message.isNotEmpty()) " - $message" else ""

        // Prefer span component, fallback to attributes
        val componentTag = spanInfo?.component?.let { " [$it]" } ?: formatComponentTag(attributes)

        // Format: ◀[Component] SpanName (durationMs ms ✓ / ✗) - message
        val logMessage = "${indent}◀${componentTag} $name (${durationMs} ms $statusIcon)$errorSuffix"
        
        // Failed spans are always logged at error level
        if (!success) {
            Log.e(tag, logMessage)
        } else {
            when (category) {
                EventCategory.WARN -> Log.w(tag, logMessage)
                EventCategory.DEBUG -> Log.d(tag, logMessage)
                EventCategory.INTERNAL -> Log.v(tag, logMessage)
                else -> Log.i(tag, logMessage)
            }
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
        if (respectsLogLevel) {
            if (!LogLevel.shouldShow(category, configuredLevel)) return
        }
        val depth = parentId?.let { (spanInfoMap[it]?.depth ?: 0) + 1 } ?: 0
        val indent = getIndent(depth)

        // Format component tag if present: " [Component]"
        val componentTag = formatComponentTag(attributes)

        // Format: ⚡[Component] EventName { key: value }
        // Filter out 'component' from the display attributes since it's already shown in the tag
        val displayAttrs = attributes.filterKeys { it != "component" }
        val attrString = if (displayAttrs.isNotEmpty()) {
            " { ${displayAttrs.entries.joinToString(", ") { "${it.key}: ${it.value}" }} }"
        } else ""
        val logMessage = "${indent}⚡${componentTag} $name$attrString"
        
        when (category) {
            EventCategory.ERROR, EventCategory.BACKEND_ERROR -> Log.e(tag, logMessage)
            EventCategory.WARN -> Log.w(tag, logMessage)
            EventCategory.DEBUG -> Log.d(tag, logMessage)
            EventCategory.INTERNAL -> Log.v(tag, logMessage)
            else -> Log.i(tag, logMessage)
        }
    }

    /**
     * Format component tag from attributes.
     * @return " [Component]" if component exists, empty string otherwise
     */
    private fun formatComponentTag(attributes: Map<String, String>): String {
        val component = attributes["component"]
        return if (component != null) " [$component]" else ""
    }
}
