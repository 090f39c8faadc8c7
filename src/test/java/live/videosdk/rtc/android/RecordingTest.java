package live.videosdk.rtc.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import live.videosdk.rtc.android.lib.LeaveReason;
import live.videosdk.rtc.android.lib.transcription.PostTranscriptionConfig;
import live.videosdk.rtc.android.lib.transcription.TranscriptionConfig;
import live.videosdk.rtc.android.lib.transcription.TranscriptionText;
import live.videosdk.rtc.android.listeners.MeetingEventListener;
import live.videosdk.rtc.android.model.LivestreamOutput;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Recording, livestream, HLS and transcription through Meeting against the stand-in's state machines. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private static StandInServer server;
    private static int room;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final Map<String, Object> data = new ConcurrentHashMap<>();
    private final String meetingId = "rec-" + (++room);
    private Meeting meeting;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(System.getProperty("standin.keystore"), System.getProperty("standin.password"), 0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private Meeting meeting() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        VideoSDK.initialize(app);
        VideoSDK.config("token");
        meeting = VideoSDK.initMeeting(app, meetingId, "Me", false, false, "me", null, true, null, null, "localhost:" + server.port());
        meeting.addEventListener(new MeetingEventListener() {
            @Override public void onMeetingJoined() { events.add("joined"); }
            @Override public void onMeetingLeft(LeaveReason reason) { events.add("left"); }
            @Override public void onError(JSONObject error) { events.add("error:" + error.optInt("code")); }
            @Override public void onRecordingStateChanged(String status) { events.add("state:" + status); }
            @Override public void onRecordingStarted() { events.add("recording started"); }
            @Override public void onRecordingStopped() { events.add("recording stopped"); }
            @Override public void onLivestreamStateChanged(String status) { events.add("state:" + status); }
            @Override public void onLivestreamStarted() { events.add("livestream started"); }
            @Override public void onLivestreamStopped() { events.add("livestream stopped"); }
            @Override public void onHlsStarted() { events.add("hls started"); }
            @Override public void onHlsStopped() { events.add("hls stopped"); }

            @Override
            public void onHlsStateChanged(JSONObject state) {
                data.put(state.optString("status"), state);
                events.add("state:" + state.optString("status"));
            }

            @Override
            public void onTranscriptionStateChanged(JSONObject state) {
                events.add("state:" + state.optString("status"));
            }

            @Override
            public void onTranscriptionText(TranscriptionText text) {
                data.put("text:" + text.getParticipantId(), text);
                events.add("text:" + text.getParticipantId());
            }
        });
        return meeting;
    }

    private void join() throws InterruptedException {
        meeting().join();
        await("joined");
    }

    @After
    public void leave() throws InterruptedException {
        if (events.contains("joined")) {
            meeting.leave();
            await("left");
        }
    }

    private void await(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!events.contains(event)) {
            if (System.currentTimeMillis() > end) {
                fail("no " + event + " in " + events);
            }
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The states the app saw of one job, in order. */
    private List<String> states(String job) {
        List<String> states = new ArrayList<>();
        for (String event : events) {
            if (event.startsWith("state:" + job + "_")) {
                states.add(event.substring(("state:" + job + "_").length()));
            }
        }
        return states;
    }

    private static final List<String> ALL = Arrays.asList("STARTING", "STARTED", "STOPPING", "STOPPED");

    @Test
    public void recordingGoesThroughItsStatesAndRefusesWhatTheStateForbids() throws Exception {
        meeting().startRecording("https://hook.example", "dir", null, null);
        await("error:3001");
        join();
        try (RemotePeer bob = new RemotePeer("localhost:" + server.socketPort(), "/signaling", meetingId, "bob", "token")) {
            bob.join("Bob");
            meeting.startRecording("https://hook.example", "dir", new JSONObject().put("layout", new JSONObject()),
                    new PostTranscriptionConfig(true, "model"));
            await("recording started");
            meeting.startRecording(null, null, null, null);
            await("error:4011");
            meeting.stopRecording();
            meeting.startRecording(null, null, null, null); // the worker sends it right after the stop: still STOPPING
            await("error:4018");
            await("recording stopped");
            meeting.stopRecording();
            await("error:4012");
            assertEquals(ALL, states("RECORDING"));
            assertEquals("RECORDING_STARTING", bob.await("recordingStateChanged").getString("status"));
        }
    }

    @Test
    public void livestreamNeedsOutputsAndGoesThroughItsStates() throws Exception {
        join();
        meeting.startLivestream(Collections.emptyList(), null);
        await("error:4015");
        events.remove("error:4015");
        meeting.startLivestream(Collections.singletonList(new LivestreamOutput(null, "key")), null);
        await("error:4015");
        meeting.startLivestream(Collections.singletonList(new LivestreamOutput("rtmp://live.example/app", "key")), null);
        await("livestream started");
        meeting.stopLivestream();
        await("livestream stopped");
        assertEquals(ALL, states("LIVESTREAM"));
    }

    @Test
    public void hlsReportsItsPlaybackUrlsWhenStarted() throws Exception {
        join();
        meeting.startHls(new JSONObject().put("orientation", "landscape"), new PostTranscriptionConfig(false, null));
        await("hls started");
        JSONObject started = (JSONObject) data.get("HLS_STARTED");
        assertTrue(started.getString("playbackHlsUrl").endsWith("/hls/" + meetingId + "/playback.m3u8"));
        assertTrue(started.getString("livestreamUrl").endsWith(".m3u8"));
        meeting.stopHls();
        await("hls stopped");
        assertEquals(ALL, states("HLS"));
    }

    @Test
    public void transcriptionSendsTheTextOfParticipantsWithTheirMicOn() throws Exception {
        join();
        try (RemotePeer bob = new RemotePeer("localhost:" + server.socketPort(), "/signaling", meetingId, "bob", "token");
             RemotePeer ann = new RemotePeer("localhost:" + server.socketPort(), "/signaling", meetingId, "ann", "token")) {
            bob.join("Bob");
            bob.produce("audio", new JSONObject());
            meeting.startTranscription(new TranscriptionConfig("https://hook.example"));
            await("state:TRANSCRIPTION_STARTED");
            await("text:bob");
            TranscriptionText text = (TranscriptionText) data.get("text:bob");
            assertEquals("Bob", text.getParticipantName());
            assertTrue(text.getTimestamp() > 0);
            ann.join("Ann");
            ann.produce("audio", new JSONObject());
            await("text:ann");
            meeting.stopTranscription();
            await("state:TRANSCRIPTION_STOPPED");
            meeting.stopTranscription();
            await("error:4032");
            assertEquals(ALL, states("TRANSCRIPTION"));
        }
    }

    @Test
    public void aRuntimeStopGivesItsErrorAndTheStoppedState() throws Exception {
        join();
        meeting.startRecording(null, null, null, null);
        await("recording started");
        server.stopOnItsOwn(meetingId, "RECORDING", 5004);
        await("error:5004");
        await("recording stopped");
        assertEquals(Arrays.asList("STARTING", "STARTED", "STOPPED"), states("RECORDING"));
        meeting.startRecording(null, null, null, null);
        await("state:RECORDING_STARTING");
    }
}
