package live.videosdk.rtc.android.model;

/**
 * Subscribe options, sent in the subscribe frame. An old-message limit of 0 asks for no history;
 * a new-message limit or queue size of 0 and an empty overflow mode leave the server's default.
 */
public class PubSubSubscribeOptions {
    private int oldMessageLimit;
    private int newMessageLimit;
    private int queueSize;
    private String realtimeOverflow = "";

    public int getOldMessageLimit() {
        return oldMessageLimit;
    }

    public void setOldMessageLimit(int oldMessageLimit) {
        this.oldMessageLimit = oldMessageLimit;
    }

    public int getNewMessageLimit() {
        return newMessageLimit;
    }

    public void setNewMessageLimit(int newMessageLimit) {
        this.newMessageLimit = newMessageLimit;
    }

    public int getQueueSize() {
        return queueSize;
    }

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    public String getRealtimeOverflow() {
        return realtimeOverflow;
    }

    public void setRealtimeOverflow(String realtimeOverflow) {
        this.realtimeOverflow = realtimeOverflow != null ? realtimeOverflow : "";
    }

    /** Throws IllegalArgumentException when a limit or the queue size is negative. */
    public void validate() {
        if (oldMessageLimit < 0 || newMessageLimit < 0 || queueSize < 0) {
            throw new IllegalArgumentException("PubSubSubscribeOptions: limits and queueSize must not be negative");
        }
    }
}
