package live.videosdk.rtc.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.lang.reflect.Field;
import java.time.Duration;

import live.videosdk.rtc.android.lib.PeerConnectionUtils;
import live.videosdk.rtc.android.listeners.MeetingEventListener;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.webrtc.MediaStreamTrack;

public class ScreenShareTest extends StandInMeeting {
    @Override
    protected MeetingEventListener listener() {
        // Adds presenter changes to the shared events; string concatenation turns a cleared
        // presenter into "presenter:null", which the stop steps wait for.
        return new Recorder() {
            @Override public void onPresenterChanged(String presenterId) { events.add("presenter:" + presenterId); }
        };
    }

    /** The service that {@code intent} started runs in the foreground. */
    private static void assertForegroundService(Intent started) {
        assertEquals(ScreenShareService.class.getName(), started.getComponent().getClassName());
        // Builds the service from the intent the SDK started and runs its create and start
        // command, with flags 0 and start id 1, so that its foreground notification is recorded by
        // the shadow.
        ScreenShareService service = Robolectric.buildService(ScreenShareService.class, started).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    private static JSONObject shareConsumer(RemotePeer peer, String kind) throws Exception {
        // Waits for the peer's next newConsumer message, then checks its kind and that appData
        // flags it as a share.
        JSONObject consumer = peer.await("newConsumer");
        assertEquals(kind, consumer.getString("kind"));
        assertTrue(consumer.getJSONObject("appData").getBoolean("share"));
        return consumer;
    }

    @Test
    public void shareFromAnIntentWithSystemAudioReachesBothSidesAndStops() throws Exception {
        try (RemotePeer bob = peer("bob", "Bob")) {
            // Baseline count of capture threads, so the last check needs only the share's own
            // thread to end, not any left by earlier tests.
            long captureThreads = threads("ScreenCaptureThread");
            Meeting meeting = join(false, false);
            // The second argument asks for system audio as well, which the shareAudio stream and
            // the enableSystemAudio check confirm.
            meeting.enableScreenShare(new Intent(), true);
            assertForegroundService(shadowOf(app).getNextStartedService());
            // Advances the paused main looper by two seconds so the share's posted start-up steps
            // run.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
            await("me:on:share", "me:on:shareAudio", "presenter:me");
            assertTrue(PeerConnectionUtils.getInstance().enableSystemAudio);
            JSONObject video = shareConsumer(bob, "video");
            // the h720p_15fps screen-share profile
            JSONObject encoding = video.getJSONObject("rtpParameters").getJSONArray("encodings").getJSONObject(0);
            assertEquals(400000, encoding.getInt("maxBitrate"));
            assertEquals(15, encoding.getInt("maxFramerate"));
            shareConsumer(bob, "audio");

            // Holds the SDK's track so its disposal can be checked after the share stops.
            MediaStreamTrack track = streams.get("me:share").getTrack();
            meeting.disableScreenShare();
            await("me:off:share", "me:off:shareAudio", "presenter:null");
            // One consumerClosed for the video share and one for its audio.
            bob.await("consumerClosed");
            bob.await("consumerClosed");
            assertFalse(PeerConnectionUtils.getInstance().enableSystemAudio);
            assertEquals(ScreenShareService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            assertThrows(IllegalStateException.class, track::state); // the SDK's own track is disposed
            // Capture may end on its own thread after the events, so this polls until the count
            // falls back to the baseline.
            await(() -> threads("ScreenCaptureThread") <= captureThreads);
        }
    }

    @Test
    public void leavingWhileAShareStartsStopsItsCaptureAndService() throws Exception {
        Meeting meeting = join(false, false);
        // Leaves before idling the looper, while the share is still starting; the checks below
        // expect the service stopped and the capture cleared.
        meeting.enableScreenShare(new Intent(), false);
        assertForegroundService(shadowOf(app).getNextStartedService());
        leave();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ScreenShareService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Read by reflection from the PeerConnectionUtils singleton; null means no capturer
        // remains after leaving.
        Field capture = PeerConnectionUtils.class.getDeclaredField("mScreenShareCapture");
        capture.setAccessible(true);
        assertNull(capture.get(PeerConnectionUtils.getInstance()));
    }

    @Test
    public void aTrackFromVideoSdkIsSharedUntilDisabledAndEndedOrDisposedTracksAreRefused() throws Exception {
        // One-slot array so the callback lambda can hand the track out.
        CustomStreamTrack[] ready = new CustomStreamTrack[1];
        VideoSDK.createScreenShareVideoTrack("h360p_30fps", new Intent(), app, track -> ready[0] = track);
        assertForegroundService(shadowOf(app).getNextStartedService());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        CustomStreamTrack track = ready[0];
        Meeting meeting = meeting(false, false);
        // Sharing before join is refused with error 3001.
        meeting.enableScreenShare(track, false);
        await("error:3001");
        meeting.join();
        await("joined");
        try (RemotePeer bob = peer("bob", "Bob")) {
            meeting.enableScreenShare(track, false);
            await("me:on:share", "presenter:me");
            // The meeting publishes the caller's own track object rather than a new one.
            assertSame(track.getTrack(), streams.get("me:share").getTrack());
            JSONObject encoding = shareConsumer(bob, "video").getJSONObject("rtpParameters").getJSONArray("encodings").getJSONObject(0);
            // Bitrate and frame rate follow the h360p_30fps profile the track was made with.
            assertEquals(200000, encoding.getInt("maxBitrate"));
            assertEquals(30, encoding.getInt("maxFramerate"));

            meeting.disableScreenShare();
            await("me:off:share", "presenter:null");
            assertEquals("video", bob.await("consumerClosed").getString("kind"));
            assertEquals(MediaStreamTrack.State.ENDED, track.getTrack().state()); // its capture has stopped
            // The ended track is refused with error 3005, and after dispose with error 3006.
            meeting.enableScreenShare(track, false);
            await("error:3005");
            track.getTrack().dispose();
            meeting.enableScreenShare(track, false);
            await("error:3006");
        }
    }

    @Test
    public void aRemotePresenterIsClearedWhenItStopsSharingOrLeaves() throws Exception {
        try (RemotePeer bob = peer("bob", "Bob")) {
            join(false, false);
            // appData with share set marks bob's producers as a screen share.
            JSONObject share = new JSONObject().put("share", true);
            String producerId = bob.produce("video", share);
            bob.produce("audio", share);
            await("bob:on:share", "bob:on:shareAudio", "presenter:bob");
            // Closing only the video producer clears the presenter and ends the share stream.
            bob.request("closeProducer", new JSONObject().put("producerId", producerId));
            await("bob:off:share", "presenter:null");

            bob.produce("video", share);
            await("bob:on:share", "presenter:bob");
            // Leaving with a share open also ends it and clears the presenter.
            bob.request("leave", new JSONObject());
            await("bob:off:share", "presenter:null");
        }
    }
}
