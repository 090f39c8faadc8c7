package live.videosdk.rtc.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import live.videosdk.rtc.android.lib.PeerConnectionUtils;
import live.videosdk.rtc.android.listeners.MeetingEventListener;
import live.videosdk.rtc.android.listeners.ParticipantEventListener;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.MediaStreamTrack;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ScreenShareTest {
    private static StandInServer server;
    private static int room;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final Map<String, Stream> streams = new ConcurrentHashMap<>();
    private String meetingId;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(System.getProperty("standin.keystore"), System.getProperty("standin.password"), 0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        meetingId = "share-" + (++room);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        VideoSDK.initialize(app);
        VideoSDK.config("token");
    }

    private Meeting meeting() {
        Meeting meeting = VideoSDK.initMeeting(app, meetingId, "Me", false, false, "me", null, true, null, null,
                "localhost:" + server.port());
        meeting.addEventListener(new MeetingEventListener() {
            @Override
            public void onMeetingJoined() {
                events.add("joined");
            }

            @Override
            public void onError(JSONObject error) {
                events.add("error:" + error.optInt("code"));
            }

            @Override
            public void onParticipantJoined(Participant participant) {
                listen(participant);
            }

            @Override
            public void onPresenterChanged(String presenterId) {
                events.add("presenter:" + presenterId);
            }
        });
        listen(meeting.getLocalParticipant());
        return meeting;
    }

    private Meeting joinedMeeting() throws InterruptedException {
        Meeting meeting = meeting();
        meeting.join();
        await("joined");
        return meeting;
    }

    private void listen(Participant participant) {
        participant.addEventListener(new ParticipantEventListener() {
            @Override
            public void onStreamEnabled(Stream stream) {
                streams.put(participant.getId() + ":" + stream.getKind(), stream);
                events.add(participant.getId() + ":on:" + stream.getKind());
            }

            @Override
            public void onStreamDisabled(Stream stream) {
                events.add(participant.getId() + ":off:" + stream.getKind());
            }
        });
    }

    private RemotePeer peer(String id) throws Exception {
        RemotePeer peer = new RemotePeer("localhost:" + server.socketPort(), "/signaling", meetingId, id, "token");
        peer.join(id);
        return peer;
    }

    private void await(String... expected) throws InterruptedException {
        for (String event : expected) {
            long end = System.currentTimeMillis() + 15_000;
            while (!events.remove(event)) {
                if (System.currentTimeMillis() > end) {
                    fail("no " + event + " in " + events);
                }
                shadowOf(getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
    }

    /** The service that {@code intent} started runs in the foreground. */
    private static void assertForegroundService(Intent started) {
        assertEquals(ScreenShareService.class.getName(), started.getComponent().getClassName());
        ScreenShareService service = Robolectric.buildService(ScreenShareService.class, started).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    private static JSONObject shareConsumer(RemotePeer peer, String kind) throws Exception {
        JSONObject consumer = peer.await("newConsumer");
        assertEquals(kind, consumer.getString("kind"));
        assertTrue(consumer.getJSONObject("appData").getBoolean("share"));
        return consumer;
    }

    @Test
    public void shareFromAnIntentWithSystemAudioReachesBothSidesAndStops() throws Exception {
        try (RemotePeer bob = peer("bob")) {
            Meeting meeting = joinedMeeting();
            meeting.enableScreenShare(new Intent(), true);
            assertForegroundService(shadowOf(app).getNextStartedService());
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
            await("me:on:share", "me:on:shareAudio", "presenter:me");
            assertTrue(PeerConnectionUtils.getInstance().enableSystemAudio);
            JSONObject video = shareConsumer(bob, "video");
            // the h720p_15fps screen-share profile
            JSONObject encoding = video.getJSONObject("rtpParameters").getJSONArray("encodings").getJSONObject(0);
            assertEquals(400000, encoding.getInt("maxBitrate"));
            assertEquals(15, encoding.getInt("maxFramerate"));
            shareConsumer(bob, "audio");

            MediaStreamTrack track = streams.get("me:share").getTrack();
            meeting.disableScreenShare();
            await("me:off:share", "me:off:shareAudio", "presenter:null");
            bob.await("consumerClosed");
            bob.await("consumerClosed");
            assertFalse(PeerConnectionUtils.getInstance().enableSystemAudio);
            assertEquals(ScreenShareService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            assertThrows(IllegalStateException.class, track::state); // the SDK's own track is disposed
            meeting.leave();
        }
    }

    @Test
    public void aTrackFromVideoSdkIsSharedUntilDisabledAndEndedOrDisposedTracksAreRefused() throws Exception {
        CustomStreamTrack[] ready = new CustomStreamTrack[1];
        VideoSDK.createScreenShareVideoTrack("h360p_30fps", new Intent(), app, track -> ready[0] = track);
        assertForegroundService(shadowOf(app).getNextStartedService());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        CustomStreamTrack track = ready[0];
        Meeting meeting = meeting();
        meeting.enableScreenShare(track, false);
        await("error:3001");
        meeting.join();
        await("joined");
        try (RemotePeer bob = peer("bob")) {
            meeting.enableScreenShare(track, false);
            await("me:on:share", "presenter:me");
            assertSame(track.getTrack(), streams.get("me:share").getTrack());
            JSONObject encoding = shareConsumer(bob, "video").getJSONObject("rtpParameters").getJSONArray("encodings").getJSONObject(0);
            assertEquals(200000, encoding.getInt("maxBitrate"));
            assertEquals(30, encoding.getInt("maxFramerate"));

            meeting.disableScreenShare();
            await("me:off:share", "presenter:null");
            assertEquals("video", bob.await("consumerClosed").getString("kind"));
            assertEquals(MediaStreamTrack.State.ENDED, track.getTrack().state()); // its capture has stopped
            meeting.enableScreenShare(track, false);
            await("error:3005");
            track.getTrack().dispose();
            meeting.enableScreenShare(track, false);
            await("error:3006");
            meeting.leave();
        }
    }

    @Test
    public void aRemotePresenterIsClearedWhenItStopsSharingOrLeaves() throws Exception {
        try (RemotePeer bob = peer("bob")) {
            Meeting meeting = joinedMeeting();
            JSONObject share = new JSONObject().put("share", true);
            String producerId = bob.produce("video", share);
            bob.produce("audio", share);
            await("bob:on:share", "bob:on:shareAudio", "presenter:bob");
            bob.request("closeProducer", new JSONObject().put("producerId", producerId));
            await("bob:off:share", "presenter:null");

            bob.produce("video", share);
            await("bob:on:share", "presenter:bob");
            bob.request("leave", new JSONObject());
            await("bob:off:share", "presenter:null");
            meeting.leave();
        }
    }
}
