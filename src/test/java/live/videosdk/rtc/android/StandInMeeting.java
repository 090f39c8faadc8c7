package live.videosdk.rtc.android;

import static android.os.Looper.getMainLooper;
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

import live.videosdk.rtc.android.lib.LeaveReason;
import live.videosdk.rtc.android.lib.MeetingState;
import live.videosdk.rtc.android.listeners.MeetingEventListener;
import live.videosdk.rtc.android.listeners.ParticipantEventListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import standin.StandInServer;

/**
 * What the meeting tests share: the stand-in server for each test class, the permissions and a front camera,
 * "me" in a room of each test's own through VideoSDK, what the meeting tells kept as strings in {@link #events},
 * and waits that run the main looper. A meeting still joined after a test is left.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInMeeting {
    /** Long enough for a cold start on a slow machine and for seven reconnection attempts; only failures wait it out. */
    static final long TIMEOUT_MS = 60_000;
    protected static StandInServer server;
    private static int room;

    protected final Application app = RuntimeEnvironment.getApplication();
    protected final List<String> events = new CopyOnWriteArrayList<>();
    protected final Map<String, Stream> streams = new ConcurrentHashMap<>();
    protected final Map<String, Participant> joined = new ConcurrentHashMap<>();
    protected final String meetingId = "room-" + (++room);
    protected Meeting meeting;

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
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        camera("0", CameraCharacteristics.LENS_FACING_FRONT);
        VideoSDK.initialize(app);
        VideoSDK.config("token");
    }

    @After
    public void tearDown() throws Exception {
        if (meeting != null && meeting.getMeetingState() == MeetingState.CONNECTED) leave();
    }

    protected void camera(String id, int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera(id, characteristics);
    }

    protected Meeting meeting(boolean mic, boolean cam) {
        return meeting(mic, cam, null, "localhost:" + server.port());
    }

    /** A meeting of "me" ("Me") whose events and participants' streams are recorded. */
    protected Meeting meeting(boolean mic, boolean cam, String mode, String baseUrl) {
        return recorded(VideoSDK.initMeeting(app, meetingId, "Me", mic, cam, "me", mode, true, null, null, baseUrl));
    }

    /** That meeting, from now on the test's, with its events and participants' streams recorded. */
    protected Meeting recorded(Meeting meeting) {
        this.meeting = meeting;
        meeting.addEventListener(listener());
        meeting.getLocalParticipant().addEventListener(listener(meeting.getLocalParticipant()));
        return meeting;
    }

    /** Joins a new meeting and waits until the local mic and webcam asked for are on. */
    protected Meeting join(boolean mic, boolean cam) throws InterruptedException {
        meeting(mic, cam).join();
        await("joined");
        if (mic) await("me:on:audio");
        if (cam) await("me:on:video");
        return meeting;
    }

    protected void leave() throws InterruptedException {
        meeting.leave();
        await("left:MANUAL_LEAVE_CALLED");
    }

    /** The meeting's listener: a test class extends {@link Recorder} for events of its own. */
    protected MeetingEventListener listener() {
        return new Recorder();
    }

    /** A participant's listener: a test class extends {@link StreamRecorder} for events of its own. */
    protected ParticipantEventListener listener(Participant participant) {
        return new StreamRecorder(participant);
    }

    protected class Recorder extends MeetingEventListener {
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
            participant.addEventListener(listener(participant));
            events.add("joined:" + participant.getId());
        }

        @Override
        public void onParticipantLeft(Participant participant, LeaveReason reason) {
            events.add("left:" + participant.getId() + ":" + reason);
        }
    }

    /** Records "<participant>:on:<kind>" and "<participant>:off:<kind>", and keeps the streams as "<participant>:<kind>". */
    protected class StreamRecorder extends ParticipantEventListener {
        protected final String id;

        protected StreamRecorder(Participant participant) {
            id = participant.getId();
        }

        @Override
        public void onStreamEnabled(Stream stream) {
            streams.put(id + ":" + stream.getKind(), stream);
            events.add(id + ":on:" + stream.getKind());
        }

        @Override
        public void onStreamDisabled(Stream stream) {
            events.add(id + ":off:" + stream.getKind());
        }
    }

    protected RemotePeer peer(String id) throws Exception {
        return peer(meetingId, id, "token");
    }

    /** Another participant, joined as {@code name}. */
    protected RemotePeer peer(String id, String name) throws Exception {
        RemotePeer peer = peer(id);
        peer.join(name);
        return peer;
    }

    protected RemotePeer peer(String roomId, String id, String token) throws Exception {
        return new RemotePeer("localhost:" + server.socketPort(), "/signaling", roomId, id, token);
    }

    /** Waits, running the main looper, for each event in turn, and takes it from {@link #events}. */
    protected void await(String... expected) throws InterruptedException {
        for (String event : expected) await(() -> events.remove(event), event);
    }

    /** How many live threads have that name. */
    protected static long threads(String name) {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals(name)).count();
    }

    protected void await(BooleanSupplier condition) throws InterruptedException {
        await(condition, "the condition");
    }

    private void await(BooleanSupplier condition, String what) throws InterruptedException {
        for (long end = System.currentTimeMillis() + TIMEOUT_MS; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) fail("no " + what + " in " + events);
            shadowOf(getMainLooper()).idle();
        }
    }
}
