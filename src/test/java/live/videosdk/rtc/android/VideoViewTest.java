/*
 * Checks that VideoView renders frames from a live WebRTC screen capture and that removing its
 * track lets a later addTrack render again. A capturer feeds a video source whose track is handed
 * to the view, and a latch per addTrack proves the first frame arrived within five seconds.
 */
package live.videosdk.rtc.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.projection.MediaProjection;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

@RunWith(RobolectricTestRunner.class)
public class VideoViewTest {

    /**
     * Renderer events whose latch opens on the first rendered frame; resolution changes are
     * ignored.
     */
    static class FirstFrame implements RendererCommon.RendererEvents {
        final CountDownLatch rendered = new CountDownLatch(1);

        @Override public void onFirstFrameRendered() { rendered.countDown(); }
        @Override public void onFrameResolutionChanged(int width, int height, int rotation) {}
    }

    @Test
    public void capturedFramesReachTheViewAndRemoveTrackReleasesIt() throws Exception {
        PeerConnectionFactory factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        VideoSource source = factory.createVideoSource(true);
        VideoTrack track = factory.createVideoTrack("share", source);
        ScreenCapturerAndroid capturer = new ScreenCapturerAndroid(null, new MediaProjection.Callback() {});
        capturer.initialize(SurfaceTextureHelper.create("capture", null), RuntimeEnvironment.getApplication(),
                source.getCapturerObserver());
        // 640x480 at 30 fps starts frames flowing into the source's observer before the view is
        // attached.
        capturer.startCapture(640, 480, 30);

        VideoView view = new VideoView(RuntimeEnvironment.getApplication());
        FirstFrame first = new FirstFrame();
        view.addTrack(track, first);
        assertTrue(first.rendered.await(5, TimeUnit.SECONDS));

        // removeTrack posts the renderer's release to the main thread once the sink is gone; the
        // next addTrack then initializes it again with its own events.
        view.removeTrack();
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        // The release is posted from another thread, so this polls every 10 ms, up to 500 times or
        // about five seconds, until the main looper has something queued; idle then runs it before
        // the track is added again.
        for (int i = 0; i < 500 && mainLooper.isIdle(); i++) Thread.sleep(10);
        mainLooper.idle();
        FirstFrame second = new FirstFrame();
        view.addTrack(track, second);
        assertTrue(second.rendered.await(5, TimeUnit.SECONDS));
        capturer.stopCapture();
    }
}
