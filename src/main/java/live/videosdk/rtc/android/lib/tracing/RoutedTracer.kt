/*
 * Forwards each log and span call to SdkTracer's routed methods, adding the mask fixed at
 * construction and one EventCategory chosen by the method called. The mask is the only state, so
 * one instance can be shared by callers that route to the same targets. @JvmOverloads lets Java
 * callers leave out the trailing defaulted arguments.
 */
package live.videosdk.rtc.android.lib.tracing

/**
 * targetMask is passed unchanged on every call, and SdkTracer decides what it means.
 */
class RoutedTracer(private val targetMask: Int) {
    @JvmOverloads
    fun error(message: String, component: ComponentCategory? = null, attributes: Map<String, Any>? = null) {
        SdkTracer.routedEvent(message, component, attributes, targetMask, EventCategory.ERROR)
    }

    @JvmOverloads
    fun backendError(
        message: String,
        component: ComponentCategory? = null,
        attributes: Map<String, Any>? = null,
        dashboardLog: Boolean = false,
    ) {
        // backendError is the only log method that forwards dashboardLog; it defaults to false.
        SdkTracer.routedEvent(
            message,
            component,
            attributes,
            targetMask,
            EventCategory.BACKEND_ERROR,
            dashboardLog,
        )
    }

    @JvmOverloads
    fun warn(message: String, component: ComponentCategory? = null, attributes: Map<String, Any>? = null) {
        SdkTracer.routedEvent(message, component, attributes, targetMask, EventCategory.WARN)
    }

    @JvmOverloads
    fun info(message: String, component: ComponentCategory? = null, attributes: Map<String, Any>? = null) {
        // info is reported under TELEMETRY, since there is no separate info category.
        SdkTracer.routedEvent(message, component, attributes, targetMask, EventCategory.TELEMETRY)
    }

    @JvmOverloads
    fun debug(message: String, component: ComponentCategory? = null, attributes: Map<String, Any>? = null) {
        SdkTracer.routedEvent(message, component, attributes, targetMask, EventCategory.DEBUG)
    }

    @JvmOverloads
    fun internal(message: String, component: ComponentCategory? = null, attributes: Map<String, Any>? = null) {
        SdkTracer.routedEvent(message, component, attributes, targetMask, EventCategory.INTERNAL)
    }

    /**
     * Spans default to DEBUG, and routedStartSpan takes targetMask last, after category.
     */
    @JvmOverloads
    fun startSpan(
        spanName: String,
        attributes: Map<String, Any>? = null,
        parentObj: Any? = null,
        component: ComponentCategory? = null,
        category: EventCategory = EventCategory.DEBUG,
    ): SpanScope =
        SdkTracer.routedStartSpan(spanName, attributes, parentObj, component, category, targetMask)
}
