package live.videosdk.rtc.android.lib.tracing

/**
 * Component categories:
 * MEDIA, TRANSPORT, NETWORK, MEETING, PARTICIPANT, INTERNAL, INFO, AGENT.
 */
enum class ComponentCategory {
    MEDIA,
    TRANSPORT,
    NETWORK,
    MEETING,
    PARTICIPANT,
    INTERNAL,
    INFO,
    AGENT
}
