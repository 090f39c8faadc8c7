/*
 * The four states of an agent, relayed through AgentParticipant.handleAgentStateChanged.
 */
package live.videosdk.rtc.android.agent;

public enum AgentState {
    IDLE,
    LISTENING,
    THINKING,
    SPEAKING
}
