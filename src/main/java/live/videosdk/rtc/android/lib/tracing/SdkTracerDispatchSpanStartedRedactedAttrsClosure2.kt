package live.videosdk.rtc.android.lib.tracing

internal class SdkTracerDispatchSpanStartedRedactedAttrsClosure2(private val attributes: Map<String, String>) :
    () -> Map<String, String> {
    override fun invoke(): Map<String, String> = SdkTracer.redactIfNeeded(attributes, false)
}
