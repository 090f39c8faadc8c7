package live.videosdk.rtc.android.model;

/** Tells a subscriber how many messages of a topic were dropped before reaching it. */
public class PubSubMessageDropInfo {
    private final int droppedCount;

    public PubSubMessageDropInfo(int droppedCount) {
        this.droppedCount = droppedCount;
    }

    public int getDroppedCount() {
        return droppedCount;
    }
}
