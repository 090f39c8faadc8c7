/*
 * Tests recording, livestream, HLS and transcription started and stopped through Meeting, checking
 * the status sequence each job reports and the error codes of requests its current state refuses.
 * The listener appends each status both to states and to events. Tests can therefore wait for one
 * status and afterwards compare the whole ordered sequence of a job through states(job). data
 * keeps the last HLS state object per status and the last transcription text per participant for
 * closer checks.
 */
package live.videosdk.rtc.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import live.videosdk.rtc.android.lib.transcription.PostTranscriptionConfig;
import live.videosdk.rtc.android.lib.transcription.TranscriptionConfig;
import live.videosdk.rtc.android.lib.transcription.TranscriptionText;
import live.videosdk.rtc.android.listeners.MeetingEventListener;
import live.videosdk.rtc.android.model.LivestreamOutput;

import org.json.JSONObject;
import org.junit.Test;

/** Recording, livestream, HLS and transcription through Meeting against the stand-in's state machines. */
public class RecordingTest extends StandInMeeting {
    /**
     * Every status string of every job in arrival order; a copy-on-write list, so the loop in
     * states(job) is not disturbed by a status appended meanwhile.
     */
    private final List<String> states = new CopyOnWriteArrayList<>();
    private final Map<String, Object> data = new ConcurrentHashMap<>();

    @Override
    protected MeetingEventListener listener() {
        return new Recorder() {
            @Override public void onRecordingStateChanged(String status) { state(status); }
            @Override public void onRecordingStarted() { events.add("recording started"); }
            @Override public void onRecordingStopped() { events.add("recording stopped"); }
            @Override public void onLivestreamStateChanged(String status) { state(status); }
            @Override public void onLivestreamStarted() { events.add("livestream started"); }
            @Override public void onLivestreamStopped() { events.add("livestream stopped"); }
            @Override public void onHlsStarted() { events.add("hls started"); }
            @Override public void onHlsStopped() { events.add("hls stopped"); }

            @Override
            public void onHlsStateChanged(JSONObject state) {
                data.put(state.optString("status"), state);
                state(state.optString("status"));
            }

            @Override
            public void onTranscriptionStateChanged(JSONObject state) {
                state(state.optString("status"));
            }

            @Override
            public void onTranscriptionText(TranscriptionText text) {
                data.put("text:" + text.getParticipantId(), text);
                events.add("text:" + text.getParticipantId());
            }
        };
    }

    /**
     * Records a status twice: raw for states(job), and prefixed "state:" so it can be awaited by
     * text.
     */
    private void state(String status) {
        states.add(status);
        events.add("state:" + status);
    }

    /** The states the app saw of one job, in order. */
    private List<String> states(String job) {
        // Keeps statuses that begin with the job name and an underscore and strips that prefix;
        // for example, "RECORDING_STARTED" becomes "STARTED", while "HLS_STARTED" is skipped for
        // "RECORDING".
        List<String> seen = new ArrayList<>();
        for (String state : states) {
            if (state.startsWith(job + "_")) seen.add(state.substring(job.length() + 1));
        }
        return seen;
    }

    /**
     * The full order a job passes through when started and then stopped normally.
     */
    private static final List<String> ALL = Arrays.asList("STARTING", "STARTED", "STOPPING", "STOPPED");

    @Test
    public void recordingGoesThroughItsStatesAndRefusesWhatTheStateForbids() throws Exception {
        // Before joining, startRecording is refused with 3001.
        meeting(false, false).startRecording("https://hook.example", "dir", null, null);
        await("error:3001");
        join(false, false);
        try (RemotePeer bob = peer("bob", "Bob")) {
            // Bob is connected so the test can check that the statuses also reach other peers.
            meeting.startRecording("https://hook.example", "dir", new JSONObject().put("layout", new JSONObject()),
                    new PostTranscriptionConfig(true, "model"));
            await("recording started");
            // Starting while a recording runs is refused with 4011.
            meeting.startRecording(null, null, null, null);
            await("error:4011");
            meeting.stopRecording();
            meeting.startRecording(null, null, null, null); // the worker sends it right after the stop: still STOPPING
            // Hence the second start gets 4018 before the recording reports stopped.
            await("error:4018", "recording stopped");
            // Stopping when already stopped is refused with 4012.
            meeting.stopRecording();
            await("error:4012");
            assertEquals(ALL, states("RECORDING"));
            // Bob's first kept recording status is the first one of the sequence,
            // RECORDING_STARTING.
            assertEquals("RECORDING_STARTING", bob.await("recordingStateChanged").getString("status"));
        }
    }

    @Test
    public void livestreamNeedsOutputsAndGoesThroughItsStates() throws Exception {
        join(false, false);
        // An empty output list and an output without a URL are both refused with 4015; only the
        // output with an RTMP URL starts the livestream.
        meeting.startLivestream(Collections.emptyList(), null);
        await("error:4015");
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
        join(false, false);
        meeting.startHls(new JSONObject().put("orientation", "landscape"), new PostTranscriptionConfig(false, null));
        await("hls started");
        // The HLS_STARTED state object carries the playback URLs; the playback one is built from
        // the meeting id.
        JSONObject started = (JSONObject) data.get("HLS_STARTED");
        assertTrue(started.getString("playbackHlsUrl").endsWith("/hls/" + meetingId + "/playback.m3u8"));
        assertTrue(started.getString("livestreamUrl").endsWith(".m3u8"));
        meeting.stopHls();
        await("hls stopped");
        assertEquals(ALL, states("HLS"));
    }

    @Test
    public void transcriptionSendsTheTextOfParticipantsWithTheirMicOn() throws Exception {
        join(false, false);
        // ann is transcribed only after she joins and produces audio, while bob's audio is on
        // before the start.
        try (RemotePeer bob = peer("bob", "Bob"); RemotePeer ann = peer("ann")) {
            bob.produce("audio", new JSONObject());
            meeting.startTranscription(new TranscriptionConfig("https://hook.example"));
            await("state:TRANSCRIPTION_STARTED", "text:bob");
            TranscriptionText text = (TranscriptionText) data.get("text:bob");
            assertEquals("Bob", text.getParticipantName());
            assertTrue(text.getTimestamp() > 0);
            ann.join("Ann");
            ann.produce("audio", new JSONObject());
            await("text:ann");
            meeting.stopTranscription();
            await("state:TRANSCRIPTION_STOPPED");
            // A second stop is refused with 4032.
            meeting.stopTranscription();
            await("error:4032");
            assertEquals(ALL, states("TRANSCRIPTION"));
        }
    }

    @Test
    public void aRuntimeStopGivesItsErrorAndTheStoppedState() throws Exception {
        join(false, false);
        meeting.startRecording(null, null, null, null);
        await("recording started");
        // The server ends the recording on its own with code 5004: the app gets that error and
        // STOPPED, without passing through STOPPING.
        server.stopOnItsOwn(meetingId, "RECORDING", 5004);
        await("error:5004", "recording stopped");
        assertEquals(Arrays.asList("STARTING", "STARTED", "STOPPED"), states("RECORDING"));
        // A new start is accepted afterwards, so the job is back in a state that allows starting.
        meeting.startRecording(null, null, null, null);
        await("state:RECORDING_STARTING");
    }
}
