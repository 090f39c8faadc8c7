// Stand-in for org.webrtc.SurfaceViewRenderer of the native WebRTC for Android library (an app brings the real
// one). Draws nothing; it takes frames and reports the first one and each new resolution to its events.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private volatile RendererCommon.RendererEvents rendererEvents;
    private boolean firstFramePending = true;
    private int frameWidth, frameHeight, frameRotation;

    public SurfaceViewRenderer(Context context) { super(context); }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) { super(context, attrs); }

    /**
     * sharedContext is ignored; no EGL renderer or render thread starts, unlike the real init.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.rendererEvents = rendererEvents;
        clearImage();
    }

    public void release() { rendererEvents = null; }

    public synchronized void clearImage() {
        firstFramePending = true;
        frameWidth = frameHeight = frameRotation = 0;
    }

    public void setMirror(boolean mirror) {}

    public void setScalingType(RendererCommon.ScalingType scalingType) {}

    @Override
    public void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents events = rendererEvents;
        int width = frame.getBuffer().getWidth(), height = frame.getBuffer().getHeight(), rotation = frame.getRotation();
        boolean first, resized;
        synchronized (this) {
            first = firstFramePending;
            resized = width != frameWidth || height != frameHeight || rotation != frameRotation;
            firstFramePending = false;
            frameWidth = width;
            frameHeight = height;
            frameRotation = rotation;
        }
        // Events fire on the caller's thread, not on a render thread as in the real renderer.
        if (events == null) return;
        if (first) events.onFirstFrameRendered();
        if (resized) events.onFrameResolutionChanged(width, height, rotation);
    }
}
