package live.videosdk.rtc.android.lib.tracing

/**
 * Enum representing the output targets for tracing events.
 * Each target has a bit value for efficient bitmask combination.
 */
enum class OutputTarget(val bit: Int) {
    /** Output to Android Logcat */
    TO_LOGCAT(1 shl 0),
    /** Output to SigNoz */
    TO_SIGNOZ(1 shl 1),
    /** Output to Inspector UI */
    TO_INSPECTOR(1 shl 2),
    /** Output to client's custom Logcat implementation */
    TO_CLIENT_LOGCAT(1 shl 3),
    /** Output to backend logger */
    TO_BACKEND(1 shl 4),
    /** Output to telemetry */
    TO_TELEMETRY(1 shl 5);

    companion object {
        /**
         * Create a mask from multiple targets.
         * @param targets The targets to include in the mask
         * @return Bitmask with selected targets enabled
         */
        @JvmStatic
        fun mask(vararg targets: OutputTarget): Int {
            return targets.fold(0) { acc, target -> acc or target.bit }
        }
    }
}
