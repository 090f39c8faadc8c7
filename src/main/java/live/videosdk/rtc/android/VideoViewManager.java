/*
 * Attaches one VideoTrack at a time to a SurfaceViewRenderer. The renderer is initialized lazily
 * with the shared EGL context. Sink add and remove calls run in order on one static single-thread
 * executor shared by all managers. currentTrack is updated right away on the calling thread and
 * guards release.
 */
package live.videosdk.rtc.android;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import live.videosdk.rtc.android.lib.SharedEglContext;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

public class VideoViewManager {

    /**
     * True between init and release, so init and release each act only once per cycle.
     */
    boolean isInitialized;
    private SurfaceViewRenderer surfaceViewRenderer;
    private VideoTrack currentTrack;
    private RendererCommon.RendererEvents rendererEvents;

    VideoViewManager(SurfaceViewRenderer surfaceViewRenderer) {
        if (surfaceViewRenderer == null) return;
        this.surfaceViewRenderer = surfaceViewRenderer;
    }

    /**
     * On first use, it makes sure the shared EGL context exists before initializing the renderer
     * with it. Later calls ignore the new rendererEvents.
     */
    private final void init(RendererCommon.RendererEvents rendererEvents) {
        if (!this.isInitialized) {
            SharedEglContext.getInstance();
            this.surfaceViewRenderer.init(SharedEglContext.getContext(), rendererEvents);
            this.isInitialized = true;
        }
    }

    protected final void release() {
        // Release is refused while a track is attached, so a view that is still showing video
        // keeps its renderer.
        if (currentTrack != null) return;
        if (this.isInitialized) {
            this.surfaceViewRenderer.release();
            this.isInitialized = false;
        }
    }


    /**
     * Static and single-threaded, so sink changes from every view run one at a time, in the order
     * they were submitted.
     */
    private static final ExecutorService trackExecutor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());


    private final void addSink(VideoTrack videoTrack) {
        trackExecutor.execute(() -> {
            try {
                videoTrack.addSink(surfaceViewRenderer);
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
        // Set before the queued addSink actually runs, so callers immediately see the track as
        // current.
        this.currentTrack = videoTrack;
    }

    private final void removeSink(VideoTrack videoTrack) {
        // Clears the last frame right away on the calling thread, while the sink removal itself
        // waits in the executor queue.
        surfaceViewRenderer.clearImage();
        trackExecutor.execute(() -> {
            try {
                videoTrack.removeSink(surfaceViewRenderer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        this.currentTrack = null;
    }

    protected final void addTrack(VideoTrack track, RendererCommon.RendererEvents rendererEvents) {
        this.rendererEvents = rendererEvents;
        this.init(rendererEvents);
        // Any previous track is detached first. Both tasks go to the same single-thread executor,
        // so the old removal runs before the new add.
        if (this.currentTrack != null) removeSink(this.currentTrack);
        addSink(track);
    }

    protected final void removeTrack() {
        if (this.currentTrack == null) return;
        this.removeSink(this.currentTrack);
        // Release is queued on the executor, so it runs after the removeSink task above, and is
        // then posted to the main thread. It only happens when addTrack was given rendererEvents.
        // If a new track is added first, release sees currentTrack set and does nothing.
        if (this.rendererEvents != null)
            trackExecutor.execute(() -> mainHandler.post(this::release));
    }

}
