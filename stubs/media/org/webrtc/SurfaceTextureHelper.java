// Stand-in for org.webrtc.SurfaceTextureHelper of the native WebRTC for Android library (an app brings the real
// one). No texture: only its handler thread.
package org.webrtc;

import android.os.Handler;
import android.os.HandlerThread;

public class SurfaceTextureHelper {
    private final HandlerThread thread;
    private final Handler handler;

    private SurfaceTextureHelper(String threadName) {
        thread = new HandlerThread(threadName);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    public Handler getHandler() { return handler; }

    public void stopListening() {}

    public boolean isTextureInUse() { return false; }

    public void dispose() { thread.quitSafely(); }
}
