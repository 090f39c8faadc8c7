/*
 * Central tracing hub. Callers start and end spans or emit one-off events with string attributes,
 * and each call fans out to the TraceOutput objects held in a copy-on-write list. Non-routed
 * traffic reaches an output only if that output subscribes to the event's category. Routed
 * traffic, built through to() and the routed* methods, is instead matched against each output's
 * bit. Before delivery to an output without sensitive-data access, attributes pass through
 * redactIfNeeded, which drops removal keys (also inside JSON-object values) and masks sensitive
 * values under the shared redaction config. Each output call is wrapped, so a throwing output is
 * logged to Logcat and the rest still receive the trace.
 */
package live.videosdk.rtc.android.lib.tracing

import android.util.Log
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.text.MatchResult
import org.json.JSONObject

object SdkTracer {
    private const val TAG = "VideoSDK"

    /**
     * The copy-on-write list lets dispatch loops iterate over a snapshot while outputs are
     * registered or removed by other calls. Every dispatch method walks it in registration order.
     */
    private val outputs = CopyOnWriteArrayList<TraceOutput>()
    /**
     * Pushed into every output by setLogLevel and into each newly registered output; SdkTracer
     * itself never filters traces by this level.
     */
    private var globalLogLevel: LogLevel = LogLevel.INFO
    /**
     * Set while setLogLevel has added its own ClientLogcatOutput, and cleared when the level
     * becomes NONE.
     */
    private var clientLogcatOutput: ClientLogcatOutput? = null

    @JvmStatic
    fun setLogLevel(level: LogLevel) {
        // Assigned before the Logcat output is registered, so registerOutput hands it the new
        // level rather than the old one.
        globalLogLevel = level
        // Any level other than NONE makes sure one ClientLogcatOutput exists. Calling again with
        // another level reuses it instead of adding a second.
        if (level != LogLevel.NONE && clientLogcatOutput == null) {
            clientLogcatOutput = ClientLogcatOutput()
            clientLogcatOutput?.let { registerOutput(it) }
        }
        // NONE removes that Logcat output from the list and forgets it, so a later non-NONE level
        // builds a fresh one.
        if (level == LogLevel.NONE && clientLogcatOutput != null) {
            clientLogcatOutput?.let { unregisterOutput(it) }
            clientLogcatOutput = null
        }
        // Every remaining output gets the level, including a just-added Logcat output. A throwing
        // output is logged and skipped so the others still update.
        outputs.forEach {
            try {
                it.setLogLevel(level)
            } catch (t: Throwable) {
                Log.e(TAG, "Output ${it::class.java.simpleName} failed in setLogLevel: ${t.message}")
            }
        }
    }

    @JvmStatic fun getLogLevel(): LogLevel = globalLogLevel

    // Keys whose values get redacted; stored lowercase and matched against lowercased keys
    private val sensitiveKeys = mutableSetOf(
        "token",
        "jwt",
        "apikey",
        "authtoken",
        "secret",
        "password",
        "credential",
        "accesstoken",
        "refreshtoken",
        "id",
        "signalingurl",
        "signalingbaseurl",
        "sessionid"
    )
    // Keys to be removed entirely
    private val removalKeys = mutableSetOf(
        "consumerid",
        "producerid",
        "transportid",
        "method"
    )
    /**
     * Read by redactValue and formatPartialRedaction on each call, so a change applies to traces
     * redacted afterwards, including lazily redacted ones.
     */
    private var redactionConfig = RedactionConfig()

    @JvmStatic
    fun addSensitiveKeys(vararg keys: String) {
        // Keys are lowercased on insert because redactIfNeeded compares them against lowercased
        // attribute keys; for example, adding "SessionToken" stores "sessiontoken".
        sensitiveKeys.addAll(keys.map { it.lowercase() })
    }

    @JvmStatic
    fun removeSensitiveKeys(vararg keys: String) {
        // Removal lowercases too, so passing "ID" removes the built-in "id" entry.
        keys.forEach { sensitiveKeys.remove(it.lowercase()) }
    }

    @JvmStatic
    fun setRedactionMode(mode: RedactionMode) {
        // copy keeps the current visibleChars, mask and autoThreshold and swaps only the mode.
        redactionConfig = redactionConfig.copy(mode = mode)
    }

    @JvmStatic
    fun getRedactionMode(): RedactionMode = redactionConfig.mode

    @JvmStatic
    fun setRedactionConfig(config: RedactionConfig) {
        redactionConfig = config
    }

    @JvmStatic
    @JvmOverloads
    fun setRedactionConfig(
        mode: RedactionMode,
        visibleChars: Int = 3,
        mask: String = "***",
        autoThreshold: Int = 8
    ) {
        // Builds a fresh config, so any field not passed falls back to the defaults shown here (3
        // visible chars, "***", threshold 8) rather than keeping the current values.
        redactionConfig =
            RedactionConfig(
                mode = mode,
                visibleChars = visibleChars,
                mask = mask,
                autoThreshold = autoThreshold
            )
    }

    @JvmStatic
    fun getRedactionConfig(): RedactionConfig = redactionConfig

    @JvmStatic
    fun registerOutput(output: TraceOutput) {
        // Duplicate registrations are ignored. A new output receives the current global level at
        // once, without waiting for the next setLogLevel.
        if (!outputs.contains(output)) {
            outputs.add(output)
            output.setLogLevel(globalLogLevel)
        }
    }

    @JvmStatic
    fun unregisterOutput(output: TraceOutput) {
        outputs.remove(output)
    }

    @JvmStatic
    fun clearOutputs() {
        // Removes every output at once, so traces dispatched afterwards reach none until outputs
        // are registered again.
        outputs.clear()
    }

    @JvmStatic
    fun clearSpanHistory() {
        // Asks each output to drop its stored span data; a failure in one is logged and does not
        // stop the rest.
        outputs.forEach {
            try {
                it.clearHistory()
            } catch (t: Throwable) {
                Log.e(TAG, "Output ${it::class.java.simpleName} failed in clearSpanHistory: ${t.message}")
            }
        }
    }

    @JvmStatic
    @JvmOverloads
    fun startSpan(
        spanName: String,
        attributes: Map<String, Any?>?,
        parentObj: Any?,
        component: ComponentCategory?,
        category: EventCategory,
        dashboardLog: Boolean? = null
    ): SpanScope {
        // The start time is taken first, so the duration endSpan computes also covers the
        // attribute work and the dispatch.
        val startTime = System.currentTimeMillis()
        // When a component is given, its name is written under "component" into a copy,
        // overwriting any caller value for that key. The caller's map is left untouched.
        val finalAttrsAny = if (component != null) {
            val mutableAttrs = attributes?.toMutableMap() ?: mutableMapOf()
            mutableAttrs["component"] = component.name
            mutableAttrs
        } else {
            attributes
        }
        // Values become strings and null becomes the text "null"; e.g. {"retries" to 2, "reason"
        // to null} becomes {"retries":"2","reason":"null"}. This runs outside the try, so a
        // throwing toString reaches the caller.
        val finalAttrs = finalAttrsAny?.mapValues { it.value?.toString() ?: "null" } ?: emptyMap()

        return try {
            val id = UUID.randomUUID().toString()
            // A parent can be given as a SpanScope or as its raw id string. Any other type,
            // including null, yields a root span.
            val parentId: String? = when (parentObj) {
                is SpanScope -> parentObj.id
                is String -> parentObj
                else -> null
            }

            // Dispatch happens before the SpanScope is built, and both use the same id, so outputs
            // see the start under the id the caller later passes to endSpan.
            dispatchSpanStarted(id, spanName, parentId, finalAttrs, category, dashboardLog)
            SpanScope(id, spanName, startTime, finalAttrs, parentId, category, dashboardLog = dashboardLog)
        } catch (e: Exception) {
            // If anything in the try throws, a scope with a fresh id and no parent is still
            // returned, so the caller can always end the span. Outputs saw no start for that id.
            Log.e(TAG, "[INTERNAL] SdkTracer startSpan failed: ${e.message}")
            SpanScope(UUID.randomUUID().toString(), spanName, startTime, finalAttrs, null, category, dashboardLog = dashboardLog)
        }
    }
    
    @JvmStatic
    fun startSpan(spanName: String): SpanScope {
        // In these convenience overloads the component is MEETING and the category DEBUG unless
        // given. Passing a null component leaves out the "component" attribute.
        return startSpan(spanName, null, null, ComponentCategory.MEETING, EventCategory.DEBUG, null)
    }
    
    @JvmStatic
    fun startSpan(spanName: String, attributes: Map<String, Any?>?): SpanScope {
        return startSpan(spanName, attributes, null, ComponentCategory.MEETING, EventCategory.DEBUG, null)
    }
    
    @JvmStatic
    fun startSpan(spanName: String, attributes: Map<String, Any?>?, component: ComponentCategory?): SpanScope {
        return startSpan(spanName, attributes, null, component, EventCategory.DEBUG, null)
    }

    @JvmStatic
    fun startSpan(spanName: String, attributes: Map<String, Any?>?, parentObj: Any?): SpanScope {
        return startSpan(spanName, attributes, parentObj, ComponentCategory.MEETING, EventCategory.DEBUG, null)
    }

    @JvmStatic
    fun startSpan(
        spanName: String,
        attributes: Map<String, Any?>?,
        parentObj: Any?,
        component: ComponentCategory?
    ): SpanScope {
        return startSpan(spanName, attributes, parentObj, component, EventCategory.DEBUG, null)
    }

    @JvmStatic
    fun startSpan(
        spanName: String,
        attributes: Map<String, Any?>?,
        parentObj: Any?,
        category: EventCategory
    ): SpanScope {
        return startSpan(spanName, attributes, parentObj, ComponentCategory.MEETING, category, null)
    }

    @JvmStatic
    @JvmOverloads
    fun endSpan(
        spanScope: SpanScope?,
        success: Boolean = true,
        message: String = "SUCCESS",
        category: EventCategory? = null,
        dashboardLog: Boolean? = null,
        attributes: Map<String, Any?>? = null
    ) {
        // A null scope makes ending a no-op.
        if (spanScope == null) return
        // Wall-clock milliseconds measured from the scope's recorded start time.
        val duration = System.currentTimeMillis() - spanScope.startTime
        // Explicit arguments win; otherwise the category and dashboard flag recorded at start are
        // reused.
        val actualCategory = category ?: spanScope.category
        val dashboardLogParameter = dashboardLog ?: spanScope.dashboardLog

        // Merge endSpan attributes into the span's own attributes
        val finalEndAttributes = if (attributes != null) {
            // End attributes are stringified like start ones and overwrite start keys of the same
            // name; e.g. start {"state":"init"} plus end {"state":"done"} reports "done".
            val mutableBase = spanScope.attributes.toMutableMap()
            attributes.forEach { (k, v) -> mutableBase[k] = v?.toString() ?: "null" }
            mutableBase
        } else {
            spanScope.attributes
        }
        // Lazy, so redaction runs at most once, and only if some delivered output lacks
        // sensitive-data access.
        val redactedAttrs by lazy { redactIfNeeded(finalEndAttributes, false) }

        outputs.forEach {
            try {
                // Routed example: an output with bit 0b010 and a span mask 0b011 matches, since
                // 0b010 and 0b011 gives 0b010. An output with bit 0 never receives a routed span.
                val shouldOutput = if (spanScope.targetMask > 0) {
                    // Routed span — only deliver to outputs matching the route bitmask
                    it.outputBit != 0 && (it.outputBit and spanScope.targetMask) != 0
                } else {
                    // With an override category, an output subscribed to either the start category
                    // or the override gets the end. For example, a DEBUG span ended as
                    // BACKEND_ERROR reaches a BACKEND_ERROR-only output that never saw its start.
                    if (category != null) {
                        it.subscribedCategories.contains(spanScope.category) ||
                            it.subscribedCategories.contains(category)
                    } else {
                        it.subscribedCategories.contains(spanScope.category)
                    }
                }
                if (shouldOutput) {
                    // The category delivered is the override when one is given, even to outputs
                    // matched on the start category.
                    it.onSpanEnded(
                        spanScope.id, spanScope.name, duration, success, message,
                        if (it.canAccessSensitiveData) finalEndAttributes else redactedAttrs,
                        actualCategory, dashboardLogParameter
                    )
                }
            } catch (t: Throwable) {
                Log.e(TAG, "Output ${it::class.java.simpleName} failed in onSpanEnded: ${t.message}")
            }
        }
    }

    @JvmStatic
    @JvmOverloads
    fun endSpanWithError(
        spanScope: SpanScope?,
        errorMessage: String,
        attributes: Map<String, Any?>? = null
    ) {
        val errorAttrs = attributes?.toMutableMap() ?: mutableMapOf()
        // A caller-supplied "error" attribute is kept; otherwise the message fills it.
        if (!errorAttrs.containsKey("error")) {
            errorAttrs["error"] = errorMessage
        }
        // Always reports failure as BACKEND_ERROR with dashboardLog true. Because the category is
        // explicit, outputs subscribed to BACKEND_ERROR receive the end even if the span started
        // under another category.
        endSpan(
            spanScope,
            false,
            errorMessage,
            EventCategory.BACKEND_ERROR,
            true,
            errorAttrs
        )
    }

    @JvmStatic
    @JvmOverloads
    fun traceEvent(
        name: String,
        attributes: Map<String, Any?>? = null,
        parentScope: SpanScope? = null,
        category: EventCategory = EventCategory.DEBUG,
        success: Boolean? = null,
        dashboardLog: Boolean? = null
    ) {
        // Same stringification as startSpan; a null map sends an empty one.
        val finalAttrs = attributes?.mapValues { it.value?.toString() ?: "null" } ?: emptyMap()
        val parentId = parentScope?.id
        // Delivered only to outputs subscribed to the category; the parent is passed on as the
        // scope's id alone.
        dispatchEvent(name, finalAttrs, parentId, category, success, dashboardLog)
    }

    @JvmStatic
    @JvmOverloads
    fun traceEvent(
        name: String,
        attributes: Map<String, Any?>?,
        parentId: String?,
        category: EventCategory = EventCategory.DEBUG,
        success: Boolean? = null,
        dashboardLog: Boolean? = null
    ) {
        // Overload for when only a span's id string is at hand rather than its SpanScope.
        val finalAttrs = attributes?.mapValues { it.value?.toString() ?: "null" } ?: emptyMap()
        dispatchEvent(name, finalAttrs, parentId, category, success, dashboardLog)
    }
    
    @JvmStatic
    @JvmOverloads
    fun traceEvent(
        name: String,
        attributes: Map<String, Any?>?,
        parentScope: SpanScope?,
        component: ComponentCategory?,
        category: EventCategory,
        dashboardLog: Boolean? = null
    ) {
        // Adds "component" into a copy before stringifying. success is not forwarded from here, so
        // dispatchEvent gets null.
        val finalAttrsWithComponent = addComponentToAttributes(component, attributes)
        val finalAttrs = finalAttrsWithComponent?.mapValues { it.value?.toString() ?: "null" } ?: emptyMap()
        val parentId = parentScope?.id
        dispatchEvent(name, finalAttrs, parentId, category, dashboardLog = dashboardLog)
    }

    @JvmStatic
    @JvmOverloads
    fun traceEvent(
        name: String,
        attributes: Map<String, Any?>?,
        parentId: String?,
        component: ComponentCategory?,
        category: EventCategory,
        dashboardLog: Boolean? = null
    ) {
        val finalAttrsWithComponent = addComponentToAttributes(component, attributes)
        val finalAttrs = finalAttrsWithComponent?.mapValues { it.value?.toString() ?: "null" } ?: emptyMap()
        dispatchEvent(name, finalAttrs, parentId, category, dashboardLog = dashboardLog)
    }

    // ============================================================================
    // Category-First API
    // ============================================================================
    
    @JvmStatic
    @JvmOverloads
    fun error(message: String, telemetry: Boolean = false) {
        // These helpers fill in INTERNAL when no component is given, then fall through to
        // traceEvent with a fixed category.
        error(message, ComponentCategory.INTERNAL, null, telemetry)
    }
    
    @JvmStatic
    @JvmOverloads
    fun error(message: String, component: ComponentCategory?, telemetry: Boolean = false) {
        error(message, component ?: ComponentCategory.INTERNAL, null, telemetry)
    }

    @JvmStatic
    @JvmOverloads
    fun error(
        message: String,
        attributes: Map<String, Any?>?,
        telemetry: Boolean = false
    ) {
        error(message, ComponentCategory.INTERNAL, attributes, telemetry)
    }
    
    @JvmStatic
    @JvmOverloads
    fun error(
        message: String,
        component: ComponentCategory?,
        attributes: Map<String, Any?>?,
        telemetry: Boolean = false
    ) {
        // Unlike the shorter overloads, a null component here adds no "component" attribute.
        // telemetry true forces dashboardLog to false; otherwise null is passed.
        val finalAttrs = addComponentToAttributes(component, attributes)
        val finalDashboardLog = if (telemetry) false else null
        // The null is cast to SpanScope? so the call picks the SpanScope-parent traceEvent; a bare
        // null would be ambiguous against the String-parent overload.
        traceEvent(message, finalAttrs, null as SpanScope?, EventCategory.ERROR, dashboardLog = finalDashboardLog)
    }
    
    @JvmStatic
    fun backendError(message: String) {
        backendError(message, ComponentCategory.INTERNAL, null)
    }
    
    @JvmStatic
    fun backendError(message: String, component: ComponentCategory?) {
        backendError(message, component ?: ComponentCategory.INTERNAL, null)
    }

    @JvmStatic
    fun backendError(message: String, attributes: Map<String, Any?>?) {
        backendError(message, ComponentCategory.INTERNAL, attributes)
    }
    
    @JvmStatic
    fun backendError(
        message: String,
        component: ComponentCategory?,
        attributes: Map<String, Any?>?
    ) {
        // Without an explicit flag, backend errors go out with dashboardLog false.
        backendError(message, component, attributes, false)
    }

    @JvmStatic
    fun backendError(
        message: String,
        component: ComponentCategory?,
        attributes: Map<String, Any?>?,
        dashboardLog: Boolean
    ) {
        val finalAttrs = addComponentToAttributes(component, attributes)
        // Delivered under BACKEND_ERROR with no parent.
        traceEvent(message, finalAttrs, null as SpanScope?, EventCategory.BACKEND_ERROR, dashboardLog = dashboardLog)
    }
    
    @JvmStatic
    fun warn(message: String) {
        warn(message, ComponentCategory.INTERNAL, null)
    }
    
    @JvmStatic
    fun warn(message: String, component: ComponentCategory?) {
        warn(message, component ?: ComponentCategory.INTERNAL, null)
    }

    @JvmStatic
    fun warn(message: String, attributes: Map<String, Any?>?) {
        warn(message, ComponentCategory.INTERNAL, attributes)
    }
    
    @JvmStatic
    fun warn(message: String, component: ComponentCategory?, attributes: Map<String, Any?>?) {
        val finalAttrs = addComponentToAttributes(component, attributes)
        // WARN category, with no parent and no dashboard flag.
        traceEvent(message, finalAttrs, null as SpanScope?, EventCategory.WARN)
    }
    
    @JvmStatic
    fun info(message: String) {
        info(message, ComponentCategory.INTERNAL, null)
    }
    
    @JvmStatic
    fun info(message: String, component: ComponentCategory?) {
        info(message, component ?: ComponentCategory.INTERNAL, null)
    }

    @JvmStatic
    fun info(message: String, attributes: Map<String, Any?>?) {
        info(message, ComponentCategory.INTERNAL, attributes)
    }
    
    @JvmStatic
    fun info(message: String, component: ComponentCategory?, attributes: Map<String, Any?>?) {
        val finalAttrs = addComponentToAttributes(component, attributes)
        // info traces are delivered under TELEMETRY, so only outputs subscribed to TELEMETRY
        // receive them.
        traceEvent(message, finalAttrs, null as SpanScope?, EventCategory.TELEMETRY)
    }
    
    @JvmStatic
    fun debug(message: String) {
        debug(message, ComponentCategory.INTERNAL, null, null)
    }
    
    @JvmStatic
    fun debug(message: String, component: ComponentCategory?) {
        debug(message, component ?: ComponentCategory.INTERNAL, null, null)
    }

    @JvmStatic
    fun debug(message: String, attributes: Map<String, Any?>?) {
        debug(message, ComponentCategory.INTERNAL, attributes, null)
    }
    
    @JvmStatic
    fun debug(message: String, component: ComponentCategory?, attributes: Map<String, Any?>?) {
        debug(message, component ?: ComponentCategory.INTERNAL, attributes, null)
    }

    @JvmStatic
    fun debug(message: String, parentScope: SpanScope?) {
        debug(message, ComponentCategory.INTERNAL, null, parentScope)
    }

    @JvmStatic
    fun debug(message: String, component: ComponentCategory?, parentScope: SpanScope?) {
        debug(message, component ?: ComponentCategory.INTERNAL, null, parentScope)
    }

    @JvmStatic
    fun debug(message: String, attributes: Map<String, Any?>?, parentScope: SpanScope?) {
        debug(message, ComponentCategory.INTERNAL, attributes, parentScope)
    }
    
    @JvmStatic
    fun debug(
        message: String,
        component: ComponentCategory?,
        attributes: Map<String, Any?>?,
        parentScope: SpanScope?
    ) {
        val finalAttrs = addComponentToAttributes(component, attributes)
        // debug is the only one of these helpers that can attach a parent scope; success and
        // dashboardLog stay null.
        traceEvent(message, finalAttrs, parentScope, EventCategory.DEBUG, null, null)
    }
    
    @JvmStatic
    fun internal(message: String) {
        internal(message, ComponentCategory.INTERNAL, null)
    }
    
    @JvmStatic
    fun internal(message: String, component: ComponentCategory?) {
        internal(message, component ?: ComponentCategory.INTERNAL, null)
    }

    @JvmStatic
    fun internal(message: String, attributes: Map<String, Any?>?) {
        internal(message, ComponentCategory.INTERNAL, attributes)
    }
    
    @JvmStatic
    fun internal(message: String, component: ComponentCategory?, attributes: Map<String, Any?>?) {
        val finalAttrs = addComponentToAttributes(component, attributes)
        // Delivered under the INTERNAL category with no parent.
        traceEvent(message, finalAttrs, null as SpanScope?, EventCategory.INTERNAL)
    }

    internal fun addComponentToAttributes(
        component: ComponentCategory?,
        attributes: Map<String, Any?>?
    ): Map<String, Any?>? {
        // A null component returns the caller's map itself, which may be null. Otherwise a copy
        // gets "component" set to the enum name, replacing any existing value.
        if (component == null) return attributes
        val mutableAttrs = attributes?.toMutableMap() ?: mutableMapOf()
        mutableAttrs["component"] = component.name
        return mutableAttrs
    }

    /**
     * Creates a RoutedTracer that sends traces ONLY to the specified output targets.
     */
    @JvmStatic
    fun to(vararg targets: OutputTarget): RoutedTracer {
        // OutputTarget.mask combines the targets into one bitmask. Delivery then depends on each
        // output's outputBit, not on its subscribed categories.
        return RoutedTracer(OutputTarget.mask(*targets))
    }

    /**
     * Routes an event exclusively to outputs whose [TraceOutput.outputBit] matches
     * the provided bitmask.
     *
     * The string attributes are pre-processed: the map is defensively copied before
     * mutation, and ComponentCategory is injected into a local map (never the caller's).
     */
    internal fun routedEvent(
        name: String,
        component: ComponentCategory?,
        attributes: Map<String, Any?>?,
        targetMask: Int,
        category: EventCategory,
        dashboardLog: Boolean? = null
    ) {
        val finalAttrsWithComponent = addComponentToAttributes(component, attributes)
        // Same component injection and stringification as the non-routed paths.
        val finalAttrs = finalAttrsWithComponent?.mapValues { it.value?.toString() ?: "null" } ?: emptyMap()
        // Pre-compute redacted attrs lazily — only if a no-sensitive-data output needs it
        val redactedAttrs by lazy { redactIfNeeded(finalAttrs, false) }

        outputs.forEach {
            try {
                // Routed traces skip the category check; only the output bitmask decides delivery.
                if (it.outputBit != 0 && (it.outputBit and targetMask) != 0) {
                    val attrsToSend = if (it.canAccessSensitiveData) finalAttrs else redactedAttrs
                    // Routed events carry no parent id and no success flag.
                    it.onEvent(name, attrsToSend, null, category, dashboardLog = dashboardLog)
                }
            } catch (t: Throwable) {
                Log.e(TAG, "Output ${it::class.java.simpleName} failed in routedEvent: ${t.message}")
            }
        }
    }

    /**
     * Routes start span exclusively to matching outputs via bitmask.
     */
    internal fun routedStartSpan(
        spanName: String,
        attributes: Map<String, Any?>?,
        parentObj: Any?,
        component: ComponentCategory?,
        category: EventCategory,
        targetMask: Int
    ): SpanScope {
        val startTime = System.currentTimeMillis()
        val finalAttrsAny = if (component != null) {
            val mutableAttrs = attributes?.toMutableMap() ?: mutableMapOf()
            mutableAttrs["component"] = component.name
            mutableAttrs
        } else {
            attributes
        }
        val finalAttrs = finalAttrsAny?.mapValues { it.value?.toString() ?: "null" } ?: emptyMap()

        return try {
            val id = UUID.randomUUID().toString()
            val parentId: String? = when (parentObj) {
                is SpanScope -> parentObj.id
                is String -> parentObj
                else -> null
            }

            // The mask is stored in the returned scope so endSpan routes the end by the same bits.
            // A mask of 0 matches no output here.
            dispatchRoutedSpanStarted(id, spanName, parentId, finalAttrs, category, targetMask)
            SpanScope(id, spanName, startTime, finalAttrs, parentId, category, targetMask)
        } catch (e: Exception) {
            Log.e(TAG, "[INTERNAL] SdkTracer routedStartSpan failed: ${e.message}")
            SpanScope(UUID.randomUUID().toString(), spanName, startTime, finalAttrs, null, category, targetMask)
        }
    }

    private fun dispatchRoutedSpanStarted(
        id: String,
        name: String,
        parentId: String?,
        attributes: Map<String, String>,
        category: EventCategory,
        targetMask: Int
    ) {
        val redactedAttrs by lazy { redactIfNeeded(attributes, false) }
        outputs.forEach {
            try {
                // Routed spans skip the category check, as in routedEvent().
                if (it.outputBit != 0 && (it.outputBit and targetMask) != 0) {
                    val attrsToSend = if (it.canAccessSensitiveData) attributes else redactedAttrs
                    // Routed starts are sent without a dashboardLog value.
                    it.onSpanStarted(id, name, parentId, attrsToSend, category)
                }
            } catch (t: Throwable) {
                Log.e(
                    TAG,
                    "Output ${it::class.java.simpleName} failed in routedSpanStarted: ${t.message}"
                )
            }
        }
    }

    private fun dispatchSpanStarted(
        id: String,
        name: String,
        parentId: String?,
        attributes: Map<String, String>,
        category: EventCategory,
        dashboardLog: Boolean? = null
    ) {
        val redactedAttrs by lazy { redactIfNeeded(attributes, false) }
        outputs.forEach {
            try {
                // Non-routed starts go only to outputs subscribed to the span's category.
                if (it.subscribedCategories.contains(category)) {
                    val attrsToSend = if (it.canAccessSensitiveData) attributes else redactedAttrs
                    it.onSpanStarted(id, name, parentId, attrsToSend, category, dashboardLog)
                }
            } catch (t: Throwable) {
                Log.e(TAG, "Output ${it::class.java.simpleName} failed in onSpanStarted: ${t.message}")
            }
        }
    }

    private fun dispatchEvent(
        name: String,
        attributes: Map<String, String>,
        parentId: String?,
        category: EventCategory,
        success: Boolean? = null,
        dashboardLog: Boolean? = null
    ) {
        val redactedAttrs by lazy { redactIfNeeded(attributes, false) }
        outputs.forEach {
            try {
                // Each output needing redaction shares the one lazily computed map, whatever order
                // the outputs come in.
                if (it.subscribedCategories.contains(category)) {
                    val attrsToSend = if (it.canAccessSensitiveData) attributes else redactedAttrs
                    it.onEvent(name, attrsToSend, parentId, category, success, dashboardLog)
                }
            } catch (t: Throwable) {
                Log.e(TAG, "Output ${it::class.java.simpleName} failed in onEvent: ${t.message}")
            }
        }
    }

    internal fun redactIfNeeded(
        attributes: Map<String, String>,
        canAccessSensitiveData: Boolean
    ): Map<String, String> {
        // Outputs with access get the original map unchanged; every shown caller passes false and
        // picks the raw or redacted map per output itself. Removal runs before masking, so a
        // removed key never appears at all; e.g. {"method":"x","token":"y"} loses "method" and
        // keeps a masked "token".
        if (canAccessSensitiveData) return attributes

        // First pass: Remove attribute keys that should be completely removed
        val filteredAttributes = removeAttributes(attributes)

        // Second pass: Redact sensitive values for remaining keys
        return filteredAttributes.mapValues { (key, value) ->
            if (sensitiveKeys.contains(key.lowercase())) {
                // Exact match after lowercasing: "ID" and "id" are masked in full, but "userId" is
                // not. Its value is still scanned for embedded pairs below.
                redactValue(value)
            } else {
                redactSensitivePatterns(value)
            }
        }
    }

    private fun removeAttributes(attributes: Map<String, String>): Map<String, String> {
        // filterKeys plus toMutableMap yields a new map, so the caller's attributes stay
        // unmodified. Assigning to keys already present does not change the map's structure, so
        // writing values during the forEach is allowed.
        val result = attributes.filterKeys { !removalKeys.contains(it.lowercase()) }.toMutableMap()

        // Also remove nested keys from JSON string values
        result.forEach { (key, value) ->
            result[key] = removeNestedKeysIfJSONString(value)
        }

        return result
    }

    private fun removeNestedKeysIfJSONString(value: String): String {
        val trimmed = value.trimStart()
        // Only values that look like a JSON object after leading whitespace are parsed; arrays and
        // plain text pass through.
        if (!trimmed.startsWith("{")) return value

        return try {
            val json = JSONObject(value)
            // Only the object's top-level keys are checked, so removal keys inside nested objects
            // or arrays stay.
            val keysToRemove = json.keys().asSequence()
                .filter { removalKeys.contains(it.lowercase()) }
                .toList()
            // Returned unchanged when nothing matches, keeping the original text and spacing;
            // otherwise JSONObject re-serializes the object.
            if (keysToRemove.isEmpty()) return value
            keysToRemove.forEach { json.remove(it) }
            json.toString()
        } catch (e: Exception) {
            // Text that starts with "{" but is not valid JSON is kept as it is.
            value
        }
    }

    private fun redactSensitivePatterns(value: String): String {
        var redactedValue = value

        sensitiveKeys.forEach { key ->
            // Match: "key":"value" or "key" : "value" (with optional spaces)
            val pattern =
                Regex("\"$key\"\\s*:\\s*\"([^\"]+)\"", RegexOption.IGNORE_CASE)
            // The key is matched case-insensitively, and only quoted string values of at least one
            // character match; numbers, booleans and empty strings are left alone. Keys apply one
            // after another to the already rewritten text. The lambda form of replace inserts its
            // result literally, so "$" in a mask is not read as a group reference.
            redactedValue =
                pattern.replace(redactedValue) { matchResult ->
                    val fullMatch = matchResult.value
                    val groups = matchResult.groupValues
                    // Takes the text between the key's closing quote and the value's opening
                    // quote, then trims it. Because the pattern allows only whitespace around the
                    // colon, this always yields ":". E.g. "Token" : "abcdefghijkl" is rebuilt as
                    // "token":"abc***jkl" under PARTIAL defaults: the key is lowercased and the
                    // spaces are dropped.
                    val separator =
                        fullMatch.substring(
                            fullMatch.indexOf('"') + 1 + key.length + 1,
                            fullMatch.lastIndexOf('"', fullMatch.lastIndexOf('"') - 1)
                        ).trim()
                    "\"$key\"${separator}\"${redactValue(groups[1])}\""
                }
        }

        return redactedValue
    }

    internal fun redactValue(value: String): String {
        // AUTO with threshold 8: "abcdefgh" (8 chars) becomes "[REDACTED]", while "abcdefghi" (9)
        // goes to partial masking and becomes "abc***ghi".
        return when (redactionConfig.mode) {
            RedactionMode.FULL -> "[REDACTED]"
            RedactionMode.PARTIAL -> formatPartialRedaction(value)
            RedactionMode.AUTO ->
                if (value.length <= redactionConfig.autoThreshold) {
                    "[REDACTED]"
                } else {
                    formatPartialRedaction(value)
                }
        }
    }

    private fun formatPartialRedaction(value: String): String {
        val visible = redactionConfig.visibleChars
        // Values no longer than twice the visible count are masked fully, so at least one
        // character is always hidden. With 3 visible, "abcdef" becomes "[REDACTED]" and "abcdefg"
        // becomes "abc***efg". A negative visibleChars makes take throw.
        return if (value.length <= visible * 2) {
            "[REDACTED]"
        } else {
            value.take(visible) + redactionConfig.mask + value.takeLast(visible)
        }
    }

    /**
     * Same text as the key written by startSpan, routedStartSpan and addComponentToAttributes.
     */
    const val COMPONENT_KEY = "component"

    @JvmStatic
    fun recordException(e: Throwable?) {
        try {
            // A null throwable is ignored.
            e?.let {
                // The stack trace is cut to its first 500 characters; the message falls back to
                // "Unknown error" in the attribute only.
                val attrs = mapOf(
                    "exception" to it::class.java.simpleName,
                    "message" to (it.message ?: "Unknown error"),
                    "stackTrace" to it.stackTraceToString().take(500)
                )
                // Resolves to the attributes overload of error, so the exception goes out as ERROR
                // with component INTERNAL and dashboardLog null. The name uses the raw message, so
                // a message-less exception reads "Exception: null".
                error("Exception: ${it.message}", attrs, false)
            }
        } catch (e: Exception) {
            Log.e(TAG, "[INTERNAL] SdkTracer recordException failed: ${e.message}")
        }
    }

    private class EventRedactedAttrs(private val attributes: Map<String, String>) :
        () -> Map<String, String> {
        override fun invoke(): Map<String, String> = SdkTracer.redactIfNeeded(attributes, false)
    }

    private class RoutedSpanStartedRedactedAttrs(private val attributes: Map<String, String>) :
        () -> Map<String, String> {
        override fun invoke(): Map<String, String> = SdkTracer.redactIfNeeded(attributes, false)
    }

    private class SpanStartedRedactedAttrs(private val attributes: Map<String, String>) :
        () -> Map<String, String> {
        override fun invoke(): Map<String, String> = SdkTracer.redactIfNeeded(attributes, false)
    }

    // Rebuilds a matched "key":"value" pair with the value redacted.
    private class SensitivePairRedactor(private val key: String) :
        (MatchResult) -> CharSequence {
        override fun invoke(match: MatchResult): CharSequence {
            val sensitiveValue = match.groupValues[1]
            val redacted = SdkTracer.redactValue(sensitiveValue)
            return """"$key":"$redacted""""
        }
    }

    private class RoutedEventRedactedAttrs(private val stringAttrs: Map<String, String>) :
        () -> Map<String, String> {
        override fun invoke(): Map<String, String> = SdkTracer.redactIfNeeded(stringAttrs, false)
    }
}
