/*
 * Holds the join settings as plain private fields, each with one getter and one setter. Setters
 * take any value without checks, and no field depends on another.
 */
package live.videosdk.rtc.android.lib;

/** What a meeting joins with, set by VideoSDK.initMeeting and read by RoomClient. */
public class RoomOptions {
    /**
     * Every boolean option starts false, so produce, consume, mic and webcam stay off until a
     * setter turns them on.
     */
    private boolean produce;
    private boolean consume;
    private boolean micEnabled;
    private boolean webcamEnabled;
    private boolean multiStream;
    private boolean enableBatching;
    private boolean codecSwitchEnabled;
    /**
     * The only field with an explicit starting value. setPreferredProtocol accepts any string,
     * null included, and RoomOptions checks none.
     */
    private String preferredProtocol = "UDP_OVER_TCP";

    public boolean isProduce() {
        return produce;
    }

    public void setProduce(boolean produce) {
        this.produce = produce;
    }

    public boolean isConsume() {
        return consume;
    }

    public void setConsume(boolean consume) {
        this.consume = consume;
    }

    public boolean isMicEnabled() {
        return micEnabled;
    }

    public void setMicEnabled(boolean micEnabled) {
        this.micEnabled = micEnabled;
    }

    public boolean isWebcamEnabled() {
        return webcamEnabled;
    }

    public void setWebcamEnabled(boolean webcamEnabled) {
        this.webcamEnabled = webcamEnabled;
    }

    public boolean isMultiStream() {
        return multiStream;
    }

    public void setMultiStream(boolean multiStream) {
        this.multiStream = multiStream;
    }

    public boolean isEnableBatching() {
        return enableBatching;
    }

    public void setEnableBatching(boolean enableBatching) {
        this.enableBatching = enableBatching;
    }

    public boolean isCodecSwitchEnabled() {
        return codecSwitchEnabled;
    }

    public void setCodecSwitchEnabled(boolean codecSwitchEnabled) {
        this.codecSwitchEnabled = codecSwitchEnabled;
    }

    public String getPreferredProtocol() {
        return preferredProtocol;
    }

    public void setPreferredProtocol(String preferredProtocol) {
        this.preferredProtocol = preferredProtocol;
    }
}
