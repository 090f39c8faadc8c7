/*
 * Checks logs, telemetry spans, the inspector and the log level around a join, and how a lost
 * signaling connection is handled. Observability is turned on by giving the server a config with a
 * jwt and endpoints. The spans and logs posted back are read from server.traces and server.logs.
 * setUp configures a fixed token so the tests can check it never appears in what is posted.
 * tearDown puts back the SDK settings and server config the tests change.
 */
package live.videosdk.rtc.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import live.videosdk.rtc.android.lib.MeetingState;
import live.videosdk.rtc.android.lib.lv.RoomStore;
import live.videosdk.rtc.android.lib.openTelemetry.VideoSDKLogs;
import live.videosdk.rtc.android.lib.openTelemetry.VideoSDKTelemetry;
import live.videosdk.rtc.android.lib.tracing.InspectorEvent;
import live.videosdk.rtc.android.lib.tracing.LogLevel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.StandInServer;

/** Logs, telemetry, the inspector and the log level around a join; a lost signaling connection. */
public class ObservabilityTest extends StandInMeeting {
    /**
     * A distinct token, searched for in the posted spans and logs.
     */
    private static final String TOKEN = "tok-4f1c9a7e5d";

    @Before
    @Override
    public void setUp() {
        // Configured after the base setup, so this token is the one in force for each test.
        super.setUp();
        VideoSDK.config(TOKEN);
    }

    @After
    @Override
    public void tearDown() throws Exception {
        // Static SDK settings outlive a test, so each one the tests change is set back here.
        super.tearDown();
        VideoSDK.disableInspector();
        VideoSDK.setLogLevel(LogLevel.INFO);
        VideoSDK.setDebugMode(true);
        server.setObservability(null);
    }

    private void joinAndLeave() throws InterruptedException {
        join(false, false);
        leave();
    }

    /**
     * Names of the inspector events of one type, in the order they are held.
     */
    private static List<String> names(List<InspectorEvent> events, InspectorEvent.EventType type) {
        return events.stream().filter(e -> e.getType() == type).map(InspectorEvent::getName).collect(Collectors.toList());
    }

    @Test
    public void anInspectorEnabledBeforeJoinHoldsTheJoinFilteredByTheLogLevel() throws Exception {
        VideoSDK.setLogLevel(LogLevel.INFO);
        VideoSDK.enableInspector();
        joinAndLeave();
        List<InspectorEvent> held = VideoSDK.getInspectorOutput().getEvents();
        // At INFO the join's span is held from start to end, but the "Room joined" event is
        // filtered out.
        assertTrue(names(held, InspectorEvent.EventType.SPAN_STARTED).contains("Joining the meeting"));
        assertTrue(names(held, InspectorEvent.EventType.SPAN_ENDED).contains("Joining the meeting"));
        assertFalse(names(held, InspectorEvent.EventType.EVENT).contains("Room joined"));

        VideoSDK.setLogLevel(LogLevel.DEBUG);
        assertEquals(LogLevel.DEBUG, VideoSDK.getLogLevel());
        // Raised to DEBUG, the next join's output includes that event.
        joinAndLeave();
        assertTrue(names(VideoSDK.getInspectorOutput().getEvents(), InspectorEvent.EventType.EVENT).contains("Room joined"));

        VideoSDK.disableInspector();
        assertNull(VideoSDK.getInspectorOutput());
    }

    @Test
    public void withObservabilityAJoinSendsItsSpansAndLogsWithoutTheToken() throws Exception {
        String base = "https://localhost:" + server.port();
        // Span and log endpoints both point back at the local server.
        server.setObservability(new JSONObject().put("jwt", "observability-jwt")
                .put("traces", new JSONObject().put("enabled", true).put("pbEndPoint", base + StandInServer.TRACES_PATH))
                .put("logs", new JSONObject().put("enabled", true).put("endPoint", base + StandInServer.LOGS_PATH))
                .put("metaData", new JSONObject().put("userId", "u1").put("email", "u1@example.com")));
        // Posted logs carry this setting, checked below as debugMode false.
        VideoSDK.setDebugMode(false);
        joinAndLeave();
        await(() -> server.traces.stream().anyMatch(s -> s.optString("name").equals("Joining the meeting")));
        await(() -> server.logs.stream().anyMatch(l -> l.optString("logText").equals("Joining the meeting")));
        // Every span carries the meeting id and the local participant's id.
        for (JSONObject span : server.traces) {
            assertEquals(meetingId, span.getJSONObject("attributes").getString("roomId"));
            assertEquals("me", span.getJSONObject("attributes").getString("peerId"));
        }
        JSONObject log = server.logs.get(0);
        assertEquals(meetingId, log.getJSONObject("attributes").getString("roomId"));
        assertEquals("me", log.getJSONObject("attributes").getString("peerId"));
        assertFalse(log.getBoolean("debugMode"));
        // The configured token appears in no span and no log.
        assertFalse(server.traces.toString().contains(TOKEN) || server.logs.toString().contains(TOKEN));

        // telemetry disabled: the backend log still arrives, no span does
        server.traces.clear();
        server.logs.clear();
        meeting(false, false); // initMeeting turns telemetry on again
        // Must come after the meeting(...) call above, since initMeeting would switch it back on.
        VideoSDK.disableTelemetry();
        assertFalse(VideoSDK.isTelemetryEnabled());
        meeting.join();
        await("joined");
        leave();
        // The backend log still arrives with telemetry off.
        await(() -> !server.logs.isEmpty());

        // no observability in the config: nothing is sent
        server.setObservability(null);
        server.logs.clear();
        joinAndLeave();
        // Nothing is awaited here, so the sleep gives any late post time to arrive before checking
        // that none did.
        Thread.sleep(500);
        assertTrue(server.traces.isEmpty());
        assertTrue(server.logs.isEmpty());
    }

    @Test
    public void telemetryAndLogsThatCannotBeSetUpStayOff() throws Exception {
        // traces enabled without their endpoint: the meeting still leaves, and no span is sent
        server.setObservability(new JSONObject().put("jwt", "observability-jwt")
                .put("traces", new JSONObject().put("enabled", true))
                .put("metaData", new JSONObject().put("userId", "u1")));
        joinAndLeave();
        assertTrue(server.traces.isEmpty());

        // a setup that fails (no local participant yet) leaves nothing to flush
        Singleton.roomStore = new RoomStore();
        JSONObject traces = new JSONObject().put("enabled", true)
                .put("pbEndPoint", "https://localhost:" + server.port() + StandInServer.TRACES_PATH);
        VideoSDKTelemetry.init(meetingId, "me", "observability-jwt", traces, new JSONObject().put("userId", "u1")).flush();
        VideoSDKTelemetry.resetInstance();

        // logs enabled without their endpoint are not posted
        VideoSDKLogs.meetingId = meetingId;
        VideoSDKLogs.logConfig = new JSONObject().put("enabled", true);
        try {
            VideoSDKLogs.createLog("no endpoint", "INFO");
        } finally {
            VideoSDKLogs.meetingId = null;
            VideoSDKLogs.logConfig = null;
        }
    }

    @Test
    public void aLostConnectionReconnectsAndEndsTheMeetingWhenItsAttemptsAreExhausted() throws Exception {
        Meeting meeting = join(false, false);
        // Clears the states recorded by the join, so the awaits below match only those that follow
        // the drop.
        events.clear();
        try {
            // Drops the signaling connection once, so the next attempt reconnects.
            server.dropSignaling(1);
            await("state:RECONNECTING", "state:CONNECTED");
            // the server kept this participant, and its events reach the new socket
            try (RemotePeer bob = peer("bob")) {
                // The first peer bob is told about is the local one, kept across the reconnect.
                assertEquals("me", bob.join("Bob").getJSONArray("peers").getJSONObject(0).getString("id"));
                await("joined:bob");
            }

            // Drops every connection from now on, so reconnecting never succeeds.
            server.dropSignaling(Integer.MAX_VALUE);
            // seven attempts, the delay capped at 5 s
            await("state:RECONNECTING", "left:WEBSOCKET_CONNECTION_ATTEMPTS_EXHAUSTED");
            assertEquals(MeetingState.CLOSED, meeting.getMeetingState());
            assertFalse(Singleton.isUserInMeeting);
        } finally {
            // Restores normal signaling even if a check above failed.
            server.dropSignaling(0);
        }
    }
}
