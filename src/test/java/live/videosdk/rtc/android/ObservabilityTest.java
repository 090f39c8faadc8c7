package live.videosdk.rtc.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import live.videosdk.rtc.android.lib.LeaveReason;
import live.videosdk.rtc.android.lib.MeetingState;
import live.videosdk.rtc.android.lib.tracing.InspectorEvent;
import live.videosdk.rtc.android.lib.tracing.LogLevel;
import live.videosdk.rtc.android.listeners.MeetingEventListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Logs, telemetry, the inspector and the log level around a join; a lost signaling connection. */
@RunWith(RobolectricTestRunner.class)
public class ObservabilityTest {
    private static final String TOKEN = "tok-4f1c9a7e5d";
    private static StandInServer server;
    private static int room;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new CopyOnWriteArrayList<>();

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
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        VideoSDK.initialize(app);
        VideoSDK.config(TOKEN);
    }

    @After
    public void tearDown() {
        VideoSDK.disableInspector();
        VideoSDK.setLogLevel(LogLevel.INFO);
        VideoSDK.setDebugMode(true);
        server.setObservability(null);
    }

    private Meeting meeting(String meetingId) {
        Meeting meeting = VideoSDK.initMeeting(app, meetingId, "Me", false, false, "me", null, false, null, null,
                "localhost:" + server.port());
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
        });
        return meeting;
    }

    private static void await(long ms, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(getMainLooper()).idle();
        }
    }

    private void await(String event, long ms) throws InterruptedException {
        try {
            await(ms, () -> events.contains(event));
        } catch (AssertionError e) {
            throw new AssertionError("no " + event + " in " + events);
        }
        events.remove(event);
    }

    /** Joins a new meeting, then leaves it; returns its id. */
    private String joinAndLeave() throws InterruptedException {
        String meetingId = "obs-" + (++room);
        Meeting meeting = meeting(meetingId);
        meeting.join();
        await("joined", 15_000);
        meeting.leave();
        await("left:MANUAL_LEAVE_CALLED", 15_000);
        return meetingId;
    }

    private static List<String> names(List<InspectorEvent> events, InspectorEvent.EventType type) {
        return events.stream().filter(e -> e.getType() == type).map(InspectorEvent::getName).collect(Collectors.toList());
    }

    @Test
    public void anInspectorEnabledBeforeJoinHoldsTheJoinFilteredByTheLogLevel() throws Exception {
        VideoSDK.setLogLevel(LogLevel.INFO);
        VideoSDK.enableInspector();
        joinAndLeave();
        List<InspectorEvent> held = VideoSDK.getInspectorOutput().getEvents();
        assertTrue(names(held, InspectorEvent.EventType.SPAN_STARTED).contains("Joining the meeting"));
        assertTrue(names(held, InspectorEvent.EventType.SPAN_ENDED).contains("Joining the meeting"));
        assertFalse(names(held, InspectorEvent.EventType.EVENT).contains("Room joined"));

        VideoSDK.setLogLevel(LogLevel.DEBUG);
        assertEquals(LogLevel.DEBUG, VideoSDK.getLogLevel());
        joinAndLeave();
        assertTrue(names(VideoSDK.getInspectorOutput().getEvents(), InspectorEvent.EventType.EVENT).contains("Room joined"));

        VideoSDK.disableInspector();
        assertNull(VideoSDK.getInspectorOutput());
    }

    @Test
    public void withObservabilityAJoinSendsItsSpansAndLogsWithoutTheToken() throws Exception {
        String base = "https://localhost:" + server.port();
        server.setObservability(new JSONObject().put("jwt", "observability-jwt")
                .put("traces", new JSONObject().put("enabled", true).put("pbEndPoint", base + StandInServer.TRACES_PATH))
                .put("logs", new JSONObject().put("enabled", true).put("endPoint", base + StandInServer.LOGS_PATH))
                .put("metaData", new JSONObject().put("userId", "u1").put("email", "u1@example.com")));
        VideoSDK.setDebugMode(false);
        String meetingId = joinAndLeave();
        await(15_000, () -> server.traces.stream().anyMatch(s -> s.optString("name").equals("Joining the meeting")));
        await(15_000, () -> server.logs.stream().anyMatch(l -> l.optString("logText").equals("Joining the meeting")));
        for (JSONObject span : server.traces) {
            assertEquals(meetingId, span.getJSONObject("attributes").getString("roomId"));
            assertEquals("me", span.getJSONObject("attributes").getString("peerId"));
        }
        JSONObject log = server.logs.get(0);
        assertEquals(meetingId, log.getJSONObject("attributes").getString("roomId"));
        assertEquals("me", log.getJSONObject("attributes").getString("peerId"));
        assertFalse(log.getBoolean("debugMode"));
        assertFalse(server.traces.toString().contains(TOKEN) || server.logs.toString().contains(TOKEN));

        // telemetry disabled: the backend log still arrives, no span does
        server.traces.clear();
        server.logs.clear();
        Meeting meeting = meeting("obs-" + (++room));
        VideoSDK.disableTelemetry();
        assertFalse(VideoSDK.isTelemetryEnabled());
        meeting.join();
        await("joined", 15_000);
        meeting.leave();
        await("left:MANUAL_LEAVE_CALLED", 15_000);
        await(15_000, () -> !server.logs.isEmpty());

        // no observability in the config: nothing is sent
        server.setObservability(null);
        server.logs.clear();
        joinAndLeave();
        Thread.sleep(500);
        assertTrue(server.traces.isEmpty());
        assertTrue(server.logs.isEmpty());
    }

    @Test
    public void aLostConnectionReconnectsAndEndsTheMeetingWhenItsAttemptsAreExhausted() throws Exception {
        String meetingId = "obs-" + (++room);
        Meeting meeting = meeting(meetingId);
        meeting.join();
        await("joined", 15_000);
        events.clear();
        try {
            server.dropSignaling(1);
            await("state:RECONNECTING", 15_000);
            await("state:CONNECTED", 15_000);
            // the server kept this participant, and its events reach the new socket
            try (RemotePeer bob = new RemotePeer("localhost:" + server.socketPort(), "/signaling", meetingId, "bob", "token")) {
                assertEquals("me", bob.join("Bob").getJSONArray("peers").getJSONObject(0).getString("id"));
                await(15_000, () -> meeting.getParticipants().containsKey("bob"));
            }

            server.dropSignaling(Integer.MAX_VALUE);
            await("state:RECONNECTING", 15_000);
            // seven attempts, the delay capped at 5 s
            await("left:WEBSOCKET_CONNECTION_ATTEMPTS_EXHAUSTED", 60_000);
            assertEquals(MeetingState.CLOSED, meeting.getMeetingState());
            assertFalse(Singleton.isUserInMeeting);
        } finally {
            server.dropSignaling(0);
        }
    }
}
