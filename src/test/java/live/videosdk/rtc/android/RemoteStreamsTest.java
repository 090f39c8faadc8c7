/*
 * Tests how the SDK handles streams it consumes from a remote peer, and its own: pausing and
 * resuming on the server, preferred layers from quality and viewport, adaptive subscriptions
 * driven by transport stats, rendering into VideoView, per-participant stats and the stats
 * monitor. Most tests start from bobWithVideo, which joins and waits until bob's video is
 * consumed. They then act through Stream, Participant or Meeting and check both the consumer
 * record the server keeps, read through server.consumer, and the event strings the listeners add.
 * setStats writes stats reports straight into RoomClient's transports by reflection, feeding the
 * packet loss and quality limitation figures the SDK reads.
 */
package live.videosdk.rtc.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import io.github.crow_misia.mediasoup.Transport;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import live.videosdk.rtc.android.lib.QualityLimitationState;
import live.videosdk.rtc.android.lib.QualityLimitationType;
import live.videosdk.rtc.android.lib.RoomClient;
import live.videosdk.rtc.android.lib.StreamState;
import live.videosdk.rtc.android.listeners.MeetingEventListener;
import live.videosdk.rtc.android.listeners.ParticipantEventListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.webrtc.VideoFrame;
import org.webrtc.VideoTrack;

/** Another participant's streams consumed here: pause, quality, viewport, adaptive subscriptions, rendering, stats. */
public class RemoteStreamsTest extends StandInMeeting {
    @Override
    protected MeetingEventListener listener() {
        // Meeting-level events: pause and resume of all streams with their kind, and quality
        // limitation type with its state.
        return new Recorder() {
            @Override public void onPausedAllStreams(String kind) { events.add("pausedAll:" + kind); }
            @Override public void onResumedAllStreams(String kind) { events.add("resumedAll:" + kind); }
            @Override public void onQualityLimitation(QualityLimitationType type, QualityLimitationState state) {
                events.add("quality:" + type + ":" + state);
            }
        };
    }

    @Override
    protected ParticipantEventListener listener(Participant participant) {
        // Per-participant events are prefixed with the participant id; stream-state events use the
        // peerId the SDK passes.
        return new StreamRecorder(participant) {
            @Override public void onStreamPaused(String kind, String reason) { events.add(id + ":paused:" + kind + ":" + reason); }
            @Override public void onStreamResumed(String kind, String reason) { events.add(id + ":resumed:" + kind + ":" + reason); }
            @Override public void onStreamStateChanged(StreamState state, String peerId, String kind) {
                events.add(peerId + ":state:" + state + ":" + kind);
            }
        };
    }

    /** Bob joins, this side joins, and Bob's video is consumed here. */
    private RemotePeer bobWithVideo(boolean mic, boolean cam) throws Exception {
        // Bob connects before the local join, so he is already present when this side joins; his
        // video producer is then consumed here.
        RemotePeer bob = peer("bob", "bob");
        join(mic, cam);
        bob.produce("video", new JSONObject());
        await("bob:on:video");
        return bob;
    }

    /** Waits until the stand-in holds the stream's consumer with this key and value. */
    private void awaitOnServer(Stream stream, String key, Object value) throws InterruptedException {
        // Compares as strings so a numeric 2 on the server matches the value 2 whatever number
        // type JSON gives it; a missing key reads as "null" and keeps the wait going.
        await(() -> {
            try {
                return String.valueOf(value).equals(server.consumer(stream.getId()).opt(key) + "");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    private static void setStats(String transport, JSONObject... reports) throws Exception {
        // Reads RoomClient's private transport field by name, "recvTransport" or "sendTransport",
        // from the client held in Singleton, and sets its stats to the reports as one JSON array
        // string.
        Field field = RoomClient.class.getDeclaredField(transport);
        field.setAccessible(true);
        JSONArray array = new JSONArray();
        for (JSONObject report : reports) {
            array.put(report);
        }
        ((Transport) field.get(Singleton.roomClient)).setStats(array.toString());
    }

    /** The bytes the stand-ins count for a 64x48 frame: its I420 size. */
    private static final int I420_64X48 = 64 * 48 * 3 / 2;

    /**
     * One inbound-rtp report for the stream's track; the tests pass 90 received and 10 lost
     * packets, then 190 and 10.
     */
    private static JSONObject inbound(Stream stream, long received, long lost) throws Exception {
        return new JSONObject().put("type", "inbound-rtp").put("trackIdentifier", stream.getTrack().id()).put("codecId", "c")
                .put("packetsReceived", received).put("packetsLost", lost).put("bytesReceived", 4096)
                .put("framesPerSecond", 15).put("frameWidth", 640).put("frameHeight", 360);
    }

    @Test
    public void pauseAndResumeReachTheStandInAndPauseAllStreamsFiresItsEvents() throws Exception {
        try (RemotePeer bob = bobWithVideo(false, false)) {
            Stream video = streams.get("bob:video");
            // Pausing a stream disables its track and marks the consumer paused on the server;
            // resume undoes both.
            video.pause();
            await(() -> !video.getTrack().enabled());
            assertTrue(server.consumer(video.getId()).getBoolean("paused"));
            video.resume();
            await(() -> video.getTrack().enabled());
            assertFalse(server.consumer(video.getId()).getBoolean("paused"));

            // pauseAllStreams("video") reports kind video, while resumeAllStreams without a kind
            // reports "all".
            meeting.pauseAllStreams("video");
            await("pausedAll:video");
            assertTrue(server.consumer(video.getId()).getBoolean("paused"));
            assertFalse(video.getTrack().enabled());
            meeting.resumeAllStreams();
            await("resumedAll:all");
            assertFalse(server.consumer(video.getId()).getBoolean("paused"));
            assertTrue(video.getTrack().enabled());
        }
    }

    @Test
    public void pauseAndResumeFailuresReachOnError() throws Exception {
        try (RemotePeer bob = bobWithVideo(false, true)) {
            Stream video = streams.get("bob:video");
            // Pausing an already paused stream is refused with 4074, and resuming a running one
            // with 4075.
            video.pause();
            video.pause();
            await("error:4074");
            video.resume();
            video.resume();
            await("error:4075");
            // Pausing this side's own video is refused with the same 4074.
            streams.get("me:video").pause();
            await("error:4074");
            // Pausing or resuming all with kind "screen" is refused with 4057 and 4058.
            meeting.pauseAllStreams("screen");
            await("error:4057");
            meeting.resumeAllStreams("screen");
            await("error:4058");
            // Once bob closes his producer the stream is gone from his participant, and resuming
            // it is refused with 4075.
            bob.request("closeProducer", new JSONObject().put("producerId", video.getConsumer().getProducerId()));
            await(() -> meeting.getParticipants().get("bob").getStreams().isEmpty());
            video.resume();
            await("error:4075");
            // Passes only if every error event was consumed by an await, so no unexpected error
            // arrived.
            assertFalse(events.toString(), events.stream().anyMatch(e -> e.startsWith("error")));
        }
    }

    @Test
    public void qualityAndViewportSetTheConsumersPreferredLayers() throws Exception {
        try (RemotePeer bob = peer("bob", "bob")) {
            join(false, true);
            // Bob sends what this side's webcam does: 720x480 in two layers, the lower scaled down by 3
            bob.produce("video", bob.await("newConsumer").getJSONObject("appData"));
            // Bob's producer reuses the appData of the local webcam's consumer, so his video has
            // the same layers.
            await("bob:on:video");
            Participant participant = meeting.getParticipants().get("bob");
            Stream video = streams.get("bob:video");
            // With no viewport set the preferred spatial layer is 2; a 600x400 viewport lowers it
            // to 1 with temporal layer 2, and quality "low" sets both to 0.
            awaitOnServer(video, "spatialLayer", 2);
            participant.setViewPort(600, 400);
            awaitOnServer(video, "spatialLayer", 1);
            assertEquals(2, server.consumer(video.getId()).getInt("temporalLayer"));
            participant.setQuality("low");
            awaitOnServer(video, "spatialLayer", 0);
            assertEquals(0, server.consumer(video.getId()).getInt("temporalLayer"));
        }
    }

    @Test
    public void adaptiveSubscriptionsPauseAndResumeTheStreamForItsParticipantOnly() throws Exception {
        try (RemotePeer bob = bobWithVideo(false, false); RemotePeer carol = peer("carol", "carol")) {
            await("joined:carol");
            Stream video = streams.get("bob:video");
            // Enabling twice is refused with 4048, and disabling twice later with 4049.
            meeting.enableAdaptiveSubscriptions();
            meeting.enableAdaptiveSubscriptions();
            await("error:4048");
            // 10 lost against 90 received makes the SDK pause bob's video with reason
            // POOR_NETWORK; 190 received against the same 10 lost resumes it with
            // NETWORK_RECOVERED.
            setStats("recvTransport", inbound(video, 90, 10));
            await("bob:paused:video:POOR_NETWORK");
            assertTrue(server.consumer(video.getId()).getBoolean("paused"));
            assertFalse(video.getTrack().enabled());
            setStats("recvTransport", inbound(video, 190, 10));
            await("bob:resumed:video:NETWORK_RECOVERED");
            assertTrue(video.getTrack().enabled());
            meeting.disableAdaptiveSubscriptions();
            meeting.disableAdaptiveSubscriptions();
            await("error:4049");
            // Passes only if carol got no pause or resume event and every one of bob's was
            // consumed by an await.
            assertFalse(events.toString(), events.stream().anyMatch(e -> e.contains(":paused:") || e.contains(":resumed:")));
        }
    }

    @Test
    public void adaptiveSubscriptionsNeedAConsumingTransport() throws Exception {
        // SIGNALLING_ONLY mode joins without a consuming transport, so enabling adaptive
        // subscriptions is refused with 4047.
        meeting(false, false, "SIGNALLING_ONLY", "localhost:" + server.port()).join();
        await("joined");
        meeting.enableAdaptiveSubscriptions();
        await("error:4047");
    }

    @Test
    public void aRemoteVideoStreamRendersInAVideoViewUntilRemoved() throws Exception {
        try (RemotePeer bob = bobWithVideo(false, false)) {
            AtomicInteger frames = new AtomicInteger();
            // Counts the frames the view receives; after removeTrack the first 300 ms wait lets
            // frames in flight settle, and the count must then stay the same over the second.
            VideoView view = new VideoView(app) {
                @Override
                public void onFrame(VideoFrame frame) {
                    frames.incrementAndGet();
                    super.onFrame(frame);
                }
            };
            view.addTrack((VideoTrack) streams.get("bob:video").getTrack());
            await(() -> frames.get() > 2);
            view.removeTrack();
            Thread.sleep(300);
            int shown = frames.get();
            Thread.sleep(300);
            assertEquals(shown, frames.get());
        }
    }

    @Test
    public void statsOfLocalAndRemoteStreamsCountTheFramesTheirTracksCarry() throws Exception {
        try (RemotePeer bob = bobWithVideo(true, true)) {
            // Screen share starts from an empty Intent; idling the main looper for two seconds
            // lets its start run.
            meeting.enableScreenShare(new Intent(), false);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
            await("me:on:share");
            Thread.sleep(1000); // a second of frames
            Participant me = meeting.getLocalParticipant();
            JSONArray video = me.getVideoStats();
            assertEquals(1, video.length());
            JSONObject cam = video.getJSONObject(0);
            assertEquals("VP8 64x48", cam.getString("codecName") + " " + cam.getInt("width") + "x" + cam.getInt("height"));
            assertTrue(cam.getDouble("fps") > 0 && cam.getLong("totalBytesSent") > 0);
            // totalBytesSent counts whole 64x48 I420 frames of 64*48*3/2 = 4608 bytes each.
            assertEquals(0, cam.getLong("totalBytesSent") % I420_64X48); // whole frames
            assertEquals("opus", me.getAudioStats().getString("codecName"));
            assertEquals(0, me.getAudioStats().getLong("totalBytesSent")); // no audio frames flow in the stand-ins
            assertEquals(64, me.getShareStats().getInt("width"));

            Participant remote = meeting.getParticipants().get("bob");
            JSONObject bobVideo = remote.getVideoStats().getJSONObject(0);
            assertEquals("VP8 64x48", bobVideo.getString("codecName") + " " + bobVideo.getInt("width") + "x" + bobVideo.getInt("height"));
            assertTrue(bobVideo.getDouble("fps") > 0 && bobVideo.getLong("totalPackets") > 0);
            // Each received packet carries one whole frame, so bytes received equal packets times
            // 4608.
            assertEquals(bobVideo.getLong("totalPackets") * I420_64X48, bobVideo.getLong("totalBytesReceived"));
            assertEquals(0, bobVideo.getLong("lostPackets"));
            // Bob sends no audio, so his audio stats are null.
            assertNull(remote.getAudioStats());
        }
    }

    @Test
    public void theStatsMonitorReportsAQualityLimitationAndAStuckStream() throws Exception {
        try (RemotePeer bob = bobWithVideo(false, false)) {
            // the limitation is fed; the stream stalls for real once paused
            JSONObject limited = new JSONObject().put("type", "outbound-rtp").put("id", "o1").put("qualityLimitationReason", "bandwidth");
            // An outbound report limited by bandwidth raises BANDWIDTH DETECTED, and pausing bob's
            // video stops its frames for the STUCK check.
            setStats("sendTransport", limited);
            streams.get("bob:video").pause();
            await("quality:BANDWIDTH:DETECTED");
            // put changes the same report object, so the next stats array carries reason "none",
            // which resolves the limitation.
            setStats("sendTransport", limited.put("qualityLimitationReason", "none"));
            await("quality:BANDWIDTH:RESOLVED", "bob:state:STUCK:video");
        }
    }
}
