package live.videosdk.rtc.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import live.videosdk.rtc.android.lib.LeaveReason;
import live.videosdk.rtc.android.listeners.MeetingEventListener;
import live.videosdk.rtc.android.listeners.ParticipantEventListener;
import live.videosdk.rtc.android.listeners.RelayRequestListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import standin.StandInServer;

/** Media relay and switchTo through Meeting, with the other meeting's participants played by RemotePeers. */
@RunWith(RobolectricTestRunner.class)
public class MediaRelayTest {
    private static StandInServer server;
    private static int room;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final String meetingId = "relay-" + (++room);
    private final String other = meetingId + "-other";
    private Meeting meeting;
    private RelayRequestListener relayRequest;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(System.getProperty("standin.keystore"), System.getProperty("standin.password"), 0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private Meeting meeting(boolean mic, boolean cam) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", front);
        VideoSDK.initialize(app);
        VideoSDK.config("token");
        meeting = VideoSDK.initMeeting(app, meetingId, "Me", mic, cam, "me", null, true, null, null, "localhost:" + server.port());
        meeting.addEventListener(new MeetingEventListener() {
            @Override public void onMeetingJoined() { events.add("joined"); }
            @Override public void onMeetingLeft(LeaveReason reason) { events.add("left"); }
            @Override public void onError(JSONObject error) { events.add("error:" + error.optInt("code")); }
            @Override public void onMediaRelayStarted(String id) { events.add("started:" + id); }
            @Override public void onMediaRelayStopped(String id, String reason) { events.add("stopped:" + id + ":" + reason); }
            @Override public void onMediaRelayError(String id, String error) { events.add("relayError:" + id); }
            @Override public void onMediaRelayRequestResponse(String by, String decision) { events.add("response:" + by + ":" + decision); }

            @Override
            public void onMediaRelayRequestReceived(String peerId, String fromMeetingId, String name, RelayRequestListener listener) {
                relayRequest = listener;
                events.add("request:" + peerId + ":" + fromMeetingId + ":" + name);
            }

            @Override
            public void onParticipantJoined(Participant participant) {
                events.add("joined:" + participant.getId());
                listen(participant);
            }

            @Override
            public void onParticipantLeft(Participant participant, LeaveReason reason) {
                events.add("left:" + participant.getId() + ":" + reason);
            }
        });
        listen(meeting.getLocalParticipant());
        return meeting;
    }

    private void listen(Participant participant) {
        participant.addEventListener(new ParticipantEventListener() {
            @Override public void onStreamEnabled(Stream s) { events.add(participant.getId() + ":on:" + s.getKind()); }
            @Override public void onStreamDisabled(Stream s) { events.add(participant.getId() + ":off:" + s.getKind()); }
        });
    }

    private Meeting join(boolean mic, boolean cam) throws InterruptedException {
        meeting(mic, cam).join();
        await("joined");
        return meeting;
    }

    @After
    public void leave() throws InterruptedException {
        if (meeting != null && events.contains("joined")) {
            meeting.leave();
            await("left");
        }
    }

    private RemotePeer peer(String roomId, String id) throws Exception {
        return new RemotePeer("localhost:" + server.socketPort(), "/signaling", roomId, id, "token");
    }

    private void await(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!events.remove(event)) {
            if (System.currentTimeMillis() > end) {
                fail("no " + event + " in " + events);
            }
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static JSONObject data(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    @Test
    public void anAllowedRelayBringsEveryKindToTheOtherMeetingUntilItStops() throws Exception {
        try (RemotePeer bob = peer(other, "bob")) {
            bob.join("Bob");
            join(true, true);
            await("me:on:audio");
            await("me:on:video");
            meeting.requestMediaRelay(other, null, null); // the SDK's token, the default kinds
            JSONObject asked = bob.await("mediaRelayRequestReceived");
            assertEquals(data("relayPeerId", "me", "relayMeetingId", meetingId, "name", "Me").toString(), asked.toString());
            bob.request("relayRequestResponse", data("decision", "allowed", "relayPeerId", "me", "relayMeetingId", meetingId));
            await("response:bob:allowed");
            await("started:" + other);
            assertEquals("me", bob.await("newPeer").getString("id"));
            Set<String> kinds = new HashSet<>();
            kinds.add(bob.await("newConsumer").getString("kind"));
            kinds.add(bob.await("newConsumer").getString("kind"));
            assertEquals(Set.of("audio", "video"), kinds);

            meeting.stopMediaRelay(other);
            await("stopped:" + other + ":STOPPED");
            bob.await("consumerClosed");
            bob.await("consumerClosed");
            assertEquals("me", bob.await("peerClosed").getString("peerId"));
        }
    }

    @Test
    public void aRelayRequestIsRejectedOrAcceptedThroughTheListenerAndOnlyTheAskedKindsCome() throws Exception {
        join(false, false);
        try (RemotePeer carol = peer(other, "carol")) {
            carol.join("Carol");
            carol.produce("audio", new JSONObject());
            carol.produce("video", new JSONObject());
            JSONObject ask = data("meetingId", meetingId, "token", "token", "kinds", new JSONArray().put("video"));
            carol.request("requestMediaRelay", ask);
            await("request:carol:" + other + ":Carol");
            relayRequest.reject();
            assertEquals("denied", carol.await("mediaRelayRequestResponse").getString("decision"));

            carol.request("requestMediaRelay", ask);
            await("request:carol:" + other + ":Carol");
            relayRequest.accept();
            assertEquals(data("decidedBy", "me", "decision", "allowed", "meetingId", meetingId).toString(),
                    carol.await("mediaRelayRequestResponse").toString());
            carol.await("mediaRelayStarted");
            await("joined:carol");
            await("carol:on:video");

            carol.request("leave", new JSONObject()); // a relaying peer that leaves ends its relay
            await("carol:off:video");
            await("left:carol:MANUAL_LEAVE_CALLED");
            assertFalse(events.contains("carol:on:audio"));
        }
    }

    @Test
    public void emptyIdsThrowFirstAndRefusedRequestsReachTheirErrors() throws Exception {
        Meeting meeting = meeting(false, false);
        assertThrows(IllegalArgumentException.class, () -> meeting.requestMediaRelay("", null, null));
        assertThrows(IllegalArgumentException.class, () -> meeting.stopMediaRelay(null));
        assertThrows(IllegalArgumentException.class, () -> meeting.switchTo(""));
        assertThrows(IllegalArgumentException.class, () -> meeting.switchTo(null, "token"));
        meeting.requestMediaRelay(other, null, null);
        await("error:3001");

        meeting.join();
        await("joined");
        meeting.requestMediaRelay("nobody-" + other, null, null);
        await("relayError:nobody-" + other);
        await("error:4078");
        meeting.stopMediaRelay(other);
        await("relayError:" + other);
        await("error:4079");
        meeting.switchTo(meetingId);
        await("error:4076");
        try (RemotePeer carol = peer(other, "carol")) {
            carol.join("Carol");
            carol.request("requestMediaRelay", data("meetingId", meetingId, "token", "token"));
            await("request:carol:" + other + ":Carol");
            relayRequest.accept();
            carol.await("mediaRelayStarted");
            relayRequest.accept(); // answered already
            await("error:4084");
        }
    }

    @Test
    public void switchToLeavesThisMeetingsParticipantsAndJoinsTheOther() throws Exception {
        try (RemotePeer bob = peer(meetingId, "bob"); RemotePeer carol = peer(other, "carol")) {
            bob.join("Bob");
            bob.produce("audio", new JSONObject());
            carol.join("Carol");
            carol.produce("video", new JSONObject());
            join(true, false);
            await("me:on:audio");
            await("bob:on:audio");
            bob.await("newConsumer");

            meeting.switchTo(other);
            await("bob:off:audio");
            await("left:bob:UNKNOWN");
            await("joined");
            await("joined:carol");
            await("carol:on:video");
            assertEquals(Set.of("carol"), meeting.getParticipants().keySet());
            assertEquals("SWITCH_ROOM", bob.await("peerClosed").getString("reason"));
            assertEquals("me", carol.await("newPeer").getString("id"));
            assertEquals("audio", carol.await("newConsumer").getString("kind")); // the same mic producer
        }
    }
}
