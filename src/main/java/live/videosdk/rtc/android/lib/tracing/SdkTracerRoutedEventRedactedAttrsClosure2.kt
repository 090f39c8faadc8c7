package live.videosdk.rtc.android.lib.tracing

internal class SdkTracerRoutedEventRedactedAttrsClosure2(private val stringAttrs: Map<String, String>) :
    () -> Map<String, String> {
    override fun invoke(): Map<String, String> = SdkTracer.redactIfNeeded(stringAttrs, false)
}
