/*
 * A SurfaceViewRenderer that shows one WebRTC video track at a time. It hands renderer setup,
 * track swapping and release to its own VideoViewManager, and its public methods are thin wrappers
 * that drop null tracks.
 */
package live.videosdk.rtc.android;

import android.content.Context;
import android.util.AttributeSet;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

public class VideoView extends SurfaceViewRenderer {

    public VideoView(Context context) {
        super(context);

    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Initialized after the super constructor returns, so it is never available during
     * SurfaceViewRenderer's own construction.
     */
    private final VideoViewManager videoViewManager = new VideoViewManager(this);

    private final VideoViewManager getVideoViewManager() {
        return videoViewManager;
    }

    public final void addTrack(VideoTrack videoTrack) {
        // Null tracks are dropped here, so the manager never attaches a null sink.
        if (videoTrack == null) return;
        getVideoViewManager().addTrack(videoTrack, null);
    }

    public final void addTrack(VideoTrack videoTrack, RendererCommon.RendererEvents rendererEvents) {
        if (videoTrack == null) return;
        getVideoViewManager().addTrack(videoTrack, rendererEvents);
    }

    public final void removeTrack() {
        getVideoViewManager().removeTrack();
    }

    /**
     * Calls the manager's release, which does nothing while a track is still attached; call
     * removeTrack first.
     */
    public final void releaseSurfaceViewRenderer() {
        getVideoViewManager().release();
    }

    @Override
    public void setMirror(boolean mirror) {
        super.setMirror(mirror);
    }

    @Override
    public void setScalingType(RendererCommon.ScalingType scalingType) {
        super.setScalingType(scalingType);
    }

}
