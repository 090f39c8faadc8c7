package live.videosdk.rtc.android.lib.tracing

import kotlin.text.MatchResult

// Rebuilds a matched "key":"value" pair with the value redacted.
internal class SdkTracerRedactSensitivePatternsClosure(private val key: String) :
    (MatchResult) -> CharSequence {
    override fun invoke(match: MatchResult): CharSequence {
        val sensitiveValue = match.groupValues[1]
        val redacted = SdkTracer.redactValue(sensitiveValue)
        return """"$key":"$redacted""""
    }
}
