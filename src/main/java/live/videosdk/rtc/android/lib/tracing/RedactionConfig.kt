package live.videosdk.rtc.android.lib.tracing

/**
 * Configuration for token/secret redaction in tracing attributes.
 * 
 * ## Default Values
 * - `mode`: AUTO
 * - `visibleChars`: 3
 * - `mask`: "***"
 * - `autoThreshold`: 8
 */
data class RedactionConfig(
    val mode: RedactionMode = RedactionMode.AUTO,
    val visibleChars: Int = 3,
    val mask: String = "***",
    val autoThreshold: Int = 8
)
