package live.videosdk.rtc.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import live.videosdk.rtc.android.agent.AgentParticipant;
import live.videosdk.rtc.android.lib.LeaveReason;
import live.videosdk.rtc.android.lib.MeetingState;
import live.videosdk.rtc.android.listeners.MeetingEventListener;
import live.videosdk.rtc.android.listeners.ParticipantEventListener;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MeetingTest {
    private static StandInServer server;
    private static int room;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final Map<String, Stream> streams = new ConcurrentHashMap<>();
    private final Map<String, Participant> joined = new ConcurrentHashMap<>();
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
        meetingId = "room-" + (++room);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", front);
        VideoSDK.initialize(app);
        VideoSDK.config("token");
    }

    private Meeting meeting(boolean mic, boolean cam, String baseUrl) {
        Meeting meeting = VideoSDK.initMeeting(app, meetingId, "Me", mic, cam, "me", null, true, null, null, baseUrl);
        meeting.addEventListener(new MeetingEventListener() {
            @Override
            public void onMeetingJoined() {
                events.add("joined");
            }

            @Override
            public void onMeetingLeft(LeaveReason reason) {
                events.add("left:" + reason);
            }

            @Override
            public void onMeetingStateChanged(MeetingState state) {
                events.add("state:" + state);
            }

            @Override
            public void onError(JSONObject error) {
                events.add("error:" + error.optInt("code"));
            }

            @Override
            public void onParticipantJoined(Participant participant) {
                joined.put(participant.getId(), participant);
                listen(participant);
                events.add("joined:" + participant.getId());
            }

            @Override
            public void onParticipantLeft(Participant participant, LeaveReason reason) {
                events.add("left:" + participant.getId() + ":" + reason);
            }
        });
        listen(meeting.getLocalParticipant());
        return meeting;
    }

    private Meeting meeting(boolean mic, boolean cam) {
        return meeting(mic, cam, "localhost:" + server.port());
    }

    /** Records "<participant>:on:<kind>" and "<participant>:off:<kind>". */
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
        return new RemotePeer("localhost:" + server.socketPort(), "/signaling", meetingId, id, "token");
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private void await(String event) throws InterruptedException {
        try {
            await(() -> events.contains(event));
        } catch (AssertionError e) {
            throw new AssertionError("no " + event + " in " + events);
        }
        events.remove(event);
    }

    private Meeting joinedMeeting(boolean mic, boolean cam) throws InterruptedException {
        Meeting meeting = meeting(mic, cam);
        meeting.join();
        await("joined");
        return meeting;
    }

    @Test
    public void initMeetingGivesTheLocalParticipantItsIdAndNameOrRandomOnes() {
        Participant given = VideoSDK.initMeeting(app, meetingId, "Alice", false, false, "alice", null, false, null, null)
                .getLocalParticipant();
        assertEquals("alice", given.getId());
        assertEquals("Alice", given.getDisplayName());
        assertTrue(given.isLocal());

        Meeting random = VideoSDK.initMeeting(app, meetingId, null, false, false, null, null, false, null, null, (VideoSDK.PreferredProtocol) null);
        assertEquals(meetingId, random.getMeetingId());
        assertEquals(8, random.getLocalParticipant().getId().length());
        assertEquals(6, random.getLocalParticipant().getDisplayName().length());
    }

    @Test
    public void initMeetingRejectsMissingMeetingIdOrTokenAndUnknownMode() {
        assertThrows(NullPointerException.class,
                () -> VideoSDK.initMeeting(app, null, "Me", false, false, null, null, false, null, null));
        assertThrows(Error.class,
                () -> VideoSDK.initMeeting(app, meetingId, "Me", false, false, null, "TALK", false, null, null));
        VideoSDK.config(null);
        assertThrows(NullPointerException.class,
                () -> VideoSDK.initMeeting(app, meetingId, "Me", false, false, null, null, false, null, null));
    }

    @Test
    public void joinReachesMeetingJoinedWithTheLocalMicAndWebcam() throws Exception {
        Meeting meeting = meeting(true, true);
        meeting.join();
        await("state:CONNECTING");
        await("state:CONNECTED");
        await("joined");
        await("me:on:audio");
        await("me:on:video");
        assertEquals(MeetingState.CONNECTED, meeting.getMeetingState());
        assertTrue(Singleton.isUserInMeeting);
        assertEquals(2, meeting.getLocalParticipant().getStreams().size());
        meeting.leave();
        await("left:MANUAL_LEAVE_CALLED");
    }

    @Test
    public void anotherParticipantJoinsIsConsumedAndLeaves() throws Exception {
        Meeting meeting = joinedMeeting(false, false);
        try (RemotePeer bob = peer("bob")) {
            bob.join("Bob");
            await("joined:bob");
            assertEquals("Bob", meeting.getParticipants().get("bob").getDisplayName());
            bob.produce("audio", new JSONObject());
            bob.produce("video", new JSONObject());
            await("bob:on:audio");
            await("bob:on:video");
            Stream video = streams.get("bob:video");
            assertSame(video.getConsumer().getTrack(), video.getTrack());
            assertEquals("video", video.getTrack().kind());

            bob.request("leave", new JSONObject());
            await("bob:off:video");
            await("left:bob:MANUAL_LEAVE_CALLED");
            assertTrue(meeting.getParticipants().isEmpty());
        }
        meeting.leave();
        await("left:MANUAL_LEAVE_CALLED");
    }

    @Test
    public void micAndWebcamGoOffAndOnForBothSides() throws Exception {
        try (RemotePeer bob = peer("bob")) {
            bob.join("Bob");
            Meeting meeting = joinedMeeting(true, true);
            await("me:on:audio");
            await("me:on:video");
            bob.await("newConsumer");
            bob.await("newConsumer");

            meeting.muteMic();
            await("me:off:audio");
            assertEquals("audio", bob.await("consumerClosed").getString("kind"));
            CustomStreamTrack mic = VideoSDK.createAudioTrack(null, app);
            meeting.unmuteMic(mic);
            await("me:on:audio");
            assertSame(mic.getTrack(), streams.get("me:audio").getTrack());
            assertEquals("audio", bob.await("newConsumer").getString("kind"));

            meeting.disableWebcam();
            await("me:off:video");
            assertFalse(Singleton.roomClient.isWebcamEnabled());
            assertEquals("video", bob.await("consumerClosed").getString("kind"));
            CustomStreamTrack cam = VideoSDK.createCameraVideoTrack("h720p_w1280p", "front",
                    CustomStreamTrack.VideoMode.MOTION, true, app, null);
            meeting.enableWebcam(cam);
            await("me:on:video");
            assertSame(cam.getTrack(), streams.get("me:video").getTrack());
            JSONObject consumer = bob.await("newConsumer");
            assertEquals("video", consumer.getString("kind"));
            // 1280x720 in three simulcast layers, as SdkCapabilities computes them
            assertEquals(3, consumer.getJSONObject("rtpParameters").getJSONArray("encodings").length());
            meeting.leave();
            await("left:MANUAL_LEAVE_CALLED");
        }
    }

    @Test
    public void leaveLeavesTheMeetingAndEndEndsItForEveryone() throws Exception {
        try (RemotePeer bob = peer("bob")) {
            bob.join("Bob");
            Meeting meeting = joinedMeeting(false, false);
            meeting.leave();
            await("state:CLOSING");
            await("left:MANUAL_LEAVE_CALLED");
            await("state:CLOSED");
            assertEquals(MeetingState.CLOSED, meeting.getMeetingState());
            assertFalse(Singleton.isUserInMeeting);
            assertEquals("me", bob.await("peerClosed").getString("peerId"));

            meeting = joinedMeeting(false, false);
            meeting.end();
            await("left:MEETING_END_API");
            assertEquals("MEETING_END_API", bob.await("close").getString("reason"));
            assertEquals(MeetingState.CLOSED, meeting.getMeetingState());
        }
    }

    @Test
    public void aRefusedTokenReachesOnErrorWithItsCode() throws Exception {
        VideoSDK.config("");
        Meeting meeting = meeting(false, false);
        meeting.join();
        await("error:4002");
        await("state:FAILED");
        assertFalse(Singleton.isUserInMeeting);
    }

    @Test
    public void aFailedServerConfigReachesOnError3012() throws Exception {
        meeting(false, false, "localhost:1").join();
        await("error:3012");
    }

    @Test
    public void micBeforeJoinReachesOnError3001() throws Exception {
        meeting(false, false).unmuteMic();
        await("error:3001");
    }

    @Test
    public void peersComeWithOrWithoutMetaDataAndAgentsAsAgentParticipants() throws Exception {
        try (RemotePeer ann = peer("ann"); RemotePeer bot = peer("bot"); RemotePeer bob = peer("bob")) {
            ann.request("join", new JSONObject().put("displayName", "Ann").put("metaData", new JSONObject().put("role", "host")));
            bot.request("join", new JSONObject().put("displayName", "Bot")
                    .put("metaData", new JSONObject().put("agent_id", "agent-1").put("agent_name", "Bot")));
            Meeting meeting = joinedMeeting(false, false);
            bob.join("Bob");
            await("joined:ann");
            await("joined:bot");
            await("joined:bob");
            assertEquals("host", joined.get("ann").getMetaData().getString("role"));
            assertFalse(joined.get("ann").isAgent());
            assertNull(joined.get("bob").getMetaData());
            Participant agent = joined.get("bot");
            assertTrue(agent.isAgent());
            assertEquals("agent-1", ((AgentParticipant) agent).getAgentId());
            assertFalse(agent.getMetaData().has("agent_id"));
            assertNotNull(meeting.getParticipants().get("bot"));
            meeting.leave();
            await("left:MANUAL_LEAVE_CALLED");
        }
    }
}
