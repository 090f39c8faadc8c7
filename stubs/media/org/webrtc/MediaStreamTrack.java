// Stand-in for org.webrtc.MediaStreamTrack of the native WebRTC for Android library (an app brings the real one).
// Like the real one, a disposed track refuses state(), and a local track follows its source: live while its
// capturer runs, ended once it stops.
package org.webrtc;

public class MediaStreamTrack {
    public enum State { LIVE, ENDED }

    private final String id;
    private final String kind;
    private volatile boolean enabled = true;
    private volatile State state = State.LIVE;
    private volatile boolean disposed;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() { return id; }

    public String kind() { return kind; }

    public boolean enabled() { return enabled; }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public State state() {
        if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
        return state;
    }

    public void dispose() {
        disposed = true;
        state = State.ENDED;
    }

    void setLive(boolean live) { state = live ? State.LIVE : State.ENDED; }

    boolean live() { return !disposed && state == State.LIVE; }
}
