// Stand-in for org.webrtc.EglBase of the native WebRTC for Android library (an app brings the real one). No GL.
package org.webrtc;

public interface EglBase {
    interface Context {
    }

    static EglBase create() {
        Context context = new Context() {};
        return () -> context;
    }

    Context getEglBaseContext();
}
