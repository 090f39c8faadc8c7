package live.videosdk.rtc.android.lib.tracing

/**
 * Redaction mode controlling how sensitive data is masked.
 */
enum class RedactionMode {
    /** Fully mask the value */
    FULL,
    /** Keep some characters visible */
    PARTIAL,
    /** Choose the masking based on value length */
    AUTO
}
