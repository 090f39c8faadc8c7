package live.videosdk.rtc.android.lib.audio

/**
 * The audio outputs [AudioRoutingManager] can route to.
 */
enum class AudioDevice {
    SPEAKER_PHONE,
    WIRED_HEADSET,
    EARPIECE,
    BLUETOOTH
}
