/*
 * Tests participant controls between the local SDK side and socket.io peers played by RemotePeer:
 * remote mic and webcam requests, removal, pinning, mode changes, entry approval, speaker changes
 * and the error codes of refused controls. Each test joins through the inherited join or meeting
 * helpers. It then alternates calls on Meeting or Participant with RemotePeer requests. It checks
 * both sides: the strings the overridden listener appends to the inherited events list, and the
 * events a peer receives through the static await helper. The requests map hands the mic and
 * webcam request listeners from the callbacks to the test body, so a test waits for the matching
 * requested event before reading it.
 */
package live.videosdk.rtc.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

import live.videosdk.rtc.android.listeners.MeetingEventListener;
import live.videosdk.rtc.android.listeners.MicRequestListener;
import live.videosdk.rtc.android.listeners.WebcamRequestListener;

import org.json.JSONObject;
import org.junit.Test;

/** Participant control between the SDK ("me") and socket.io peers on the stand-in. */
public class ParticipantControlTest extends StandInMeeting {
    /** A token whose payload asks to join, as stubs/README.md describes. */
    private static final String ASK_TOKEN = "e30." + Base64.getUrlEncoder().withoutPadding()
            .encodeToString("{\"permissions\":[\"ask_join\"]}".getBytes(StandardCharsets.UTF_8)) + ".sig";

    /**
     * Holds the latest MicRequestListener under "mic" and WebcamRequestListener under "webcam". A
     * later request of the same kind replaces the earlier one, which is why each accept or reject
     * follows right after waiting for its requested event.
     */
    private final Map<String, Object> requests = new ConcurrentHashMap<>();

    @Override
    protected MeetingEventListener listener() {
        // Extends the inherited Recorder with one event string per callback, so tests wait on
        // plain text; for example, pinning bob's camera alone becomes "pin:bob:true,false".
        return new Recorder() {
            @Override
            public void onMicRequested(String peerId, MicRequestListener listener) {
                requests.put("mic", listener);
                events.add("micRequested:" + peerId);
            }

            @Override
            public void onWebcamRequested(String peerId, WebcamRequestListener listener) {
                requests.put("webcam", listener);
                events.add("webcamRequested:" + peerId);
            }

            @Override
            public void onPinStateChanged(JSONObject data) {
                // optBoolean turns a missing cam or share flag into false, so an absent flag reads
                // as unpinned in the event string.
                JSONObject state = data.optJSONObject("state");
                events.add("pin:" + data.optString("peerId") + ":" + state.optBoolean("cam") + "," + state.optBoolean("share"));
            }

            @Override
            public void onParticipantModeChanged(JSONObject data) {
                events.add("mode:" + data.optString("peerId") + ":" + data.optString("mode"));
            }

            @Override
            public void onSpeakerChanged(String peerId) {
                events.add("speaker:" + peerId);
            }

            @Override
            public void onEntryRequested(String peerId, String name) {
                events.add("entryRequested:" + peerId + ":" + name);
            }

            @Override
            public void onEntryResponded(String peerId, String decision) {
                events.add("entryResponded:" + peerId + ":" + decision);
            }
        };
    }

    /** Waits for a peer's event while the main looper runs, as the SDK's replies need it. */
    private static JSONObject await(RemotePeer peer, String method) throws Exception {
        // peer.await blocks on the peer's event list, so it runs on another thread while this
        // thread keeps idling the Robolectric main looper; without the idling, SDK work posted to
        // the main looper would not run and the peer's event could not arrive before the timeout.
        CompletableFuture<JSONObject> got = CompletableFuture.supplyAsync(() -> {
            try {
                return peer.await(method);
            } catch (Exception e) {
                // Wrapping the checked exceptions lets the future complete exceptionally, so
                // got.get() rethrows and the test fails instead of hanging.
                throw new CompletionException(e);
            }
        });
        // Polls every 20 ms, idling the main looper each round, until the peer's wait has finished
        // or failed.
        while (!got.isDone()) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        return got.get();
    }

    /**
     * Builds the {peerId: id} body that peer requests such as enablePeerMic, disablePeerWebcam or
     * removePeer take as their target.
     */
    private static JSONObject peerId(String id) throws Exception {
        return new JSONObject().put("peerId", id);
    }

    @Test
    public void remoteMicAndWebcamAreAskedForAcceptedOrRejectedAndTurnedOff() throws Exception {
        try (RemotePeer bob = peer("bob", "Bob")) {
            Meeting meeting = join(false, false);
            await("joined:bob");
            Participant remote = joined.get("bob");
            // The local side asks bob to turn his mic on; bob's enableMic event names the
            // requester, "me".
            remote.enableMic();
            assertEquals("me", await(bob, "enableMic").getString("peerId"));
            remote.enableWebcam();
            await(bob, "enableWebcam");
            remote.disableMic();
            await(bob, "disableMic");
            remote.disableWebcam();
            await(bob, "disableWebcam");

            // Reverse direction: bob asks for this side's mic and the listener stores the request.
            // Rejecting it starts no audio, which the single-stream count after the accepted
            // webcam confirms.
            bob.request("enablePeerMic", peerId("me"));
            await("micRequested:bob");
            ((MicRequestListener) requests.get("mic")).reject();
            bob.request("enablePeerWebcam", peerId("me"));
            await("webcamRequested:bob");
            ((WebcamRequestListener) requests.get("webcam")).accept();
            await("me:on:video");
            assertEquals("video", await(bob, "newConsumer").getString("kind"));
            assertEquals(1, meeting.getLocalParticipant().getStreams().size());
            bob.request("enablePeerMic", peerId("me"));
            await("micRequested:bob");
            ((MicRequestListener) requests.get("mic")).accept();
            await("me:on:audio");

            // disablePeerMic and disablePeerWebcam need no answer from this side: each local
            // stream closes directly, leaving the local participant with none.
            bob.request("disablePeerMic", peerId("me"));
            await("me:off:audio");
            bob.request("disablePeerWebcam", peerId("me"));
            await("me:off:video");
            assertTrue(meeting.getLocalParticipant().getStreams().isEmpty());
        }
    }

    @Test
    public void removeMakesTheOtherLeaveWithTheServersReason() throws Exception {
        try (RemotePeer bob = peer("bob", "Bob"); RemotePeer ann = peer("ann", "Ann")) {
            join(false, false);
            await("joined:bob");
            // Removing bob makes the server send him close with reason REMOVE_PEER, and the local
            // side reports bob leaving with the same reason.
            joined.get("bob").remove();
            assertEquals("REMOVE_PEER", await(bob, "close").getString("reason"));
            await("left:bob:REMOVE_PEER");

            // Then ann removes this side, and the local meeting itself leaves with REMOVE_PEER.
            ann.request("removePeer", peerId("me"));
            await("left:REMOVE_PEER");
        }
    }

    @Test
    public void controlsBeforeJoinReachOnError3001() throws Exception {
        // meeting() builds without joining, so both controls are refused with error 3001 rather
        // than sent.
        Meeting meeting = meeting(false, false);
        meeting.pauseAllStreams("video");
        await("error:3001");
        meeting.enableAdaptiveSubscriptions();
        await("error:3001");
    }

    @Test
    public void theSameParticipantJoiningFromAnotherDeviceReachesOnError4005AndLeaves() throws Exception {
        join(false, false);
        // A second connection under the peer id "me" makes the already joined SDK report error
        // 4005 and then leave with reason UNKNOWN.
        try (RemotePeer again = peer("me", "Me")) {
            await("error:4005", "left:UNKNOWN");
        }
    }

    @Test
    public void pinAndUnpinSendTheMergedStateToEveryone() throws Exception {
        try (RemotePeer bob = peer("bob", "Bob")) {
            join(false, false);
            await("joined:bob");
            Participant remote = joined.get("bob");
            // Pins merge with the current state: CAM gives true,false, adding SHARE gives
            // true,true, then unpinning CAM leaves false,true.
            remote.pin("CAM");
            await("pin:bob:true,false");
            JSONObject seen = await(bob, "pinStateChanged");
            assertEquals("me", seen.getString("pinnedBy"));
            assertTrue(seen.getJSONObject("state").getBoolean("cam"));
            remote.pin("SHARE");
            await("pin:bob:true,true");
            remote.unpin("CAM");
            await("pin:bob:false,true");
            // Unknown pin types throw an Error at the call instead of reaching onError.
            assertThrows(Error.class, () -> remote.pin("FACE"));
            assertThrows(Error.class, () -> remote.unpin("FACE"));
            // unpin(null) clears both flags at once.
            remote.unpin(null);
            await("pin:bob:false,false");
            remote.pin("CAM");
            remote.unpin("CAM"); // each request carries the state of its call
            await("pin:bob:true,false", "pin:bob:false,false");
            // SHARE_AND_CAM sets both flags in one call.
            remote.pin("SHARE_AND_CAM");
            await("pin:bob:true,true");
            // A pinStateChange request from bob about this side arrives as "pin:me". The final
            // check passes only if every pin event was consumed by an await, so no extra pin event
            // was sent.
            bob.request("pinStateChange", new JSONObject().put("peerId", "me")
                    .put("state", new JSONObject().put("cam", true).put("share", false)));
            await("pin:me:true,false");
            assertFalse(events.toString(), events.stream().anyMatch(e -> e.startsWith("pin:")));
        }
    }

    @Test
    public void changeModeReachesEveryoneAndStopsThenRestartsProducing() throws Exception {
        try (RemotePeer bob = peer("bob", "Bob")) {
            // join(true, false) starts with the mic on, so bob first consumes the local audio.
            Meeting meeting = join(true, false);
            await(bob, "newConsumer");
            // RECV_ONLY reaches the listener, the local participant's mode and bob, and stops
            // producing: the local audio closes and bob's consumer is closed.
            meeting.changeMode("RECV_ONLY");
            await("mode:me:RECV_ONLY");
            assertEquals("RECV_ONLY", meeting.getLocalParticipant().getMode());
            assertEquals("me", await(bob, "peerModeChanged").getString("peerId"));
            await("me:off:audio");
            await(bob, "consumerClosed");
            // The mic is unmuted while in RECV_ONLY, and audio is expected only after the switch
            // back to SEND_AND_RECV, which bob consumes again as the single local stream.
            meeting.unmuteMic();
            meeting.changeMode("SEND_AND_RECV");
            await("me:on:audio");
            assertEquals("audio", await(bob, "newConsumer").getString("kind"));
            assertEquals(1, meeting.getLocalParticipant().getStreams().size());

            // A mode change sent by bob is applied to his Participant on this side.
            bob.request("changeMode", new JSONObject().put("mode", "CONFERENCE"));
            await("mode:bob:CONFERENCE");
            assertEquals("CONFERENCE", joined.get("bob").getMode());
        }
    }

    @Test
    public void anAskingPeerWaitsUntilAllowedOrDenied() throws Exception {
        Meeting meeting = join(false, false);
        // Both peers connect with ASK_TOKEN, so a join answers with entry "waiting" instead of
        // admitting them.
        try (RemotePeer ann = peer(meetingId, "ann", ASK_TOKEN); RemotePeer bob = peer(meetingId, "bob", ASK_TOKEN)) {
            assertEquals("waiting", ann.join("Ann").getString("entry"));
            await("entryRequested:ann:Ann");
            // Allowing ann sends her entryResponded; her repeated join then succeeds and lists
            // this side as the first peer.
            meeting.respondEntry("ann", "allowed");
            assertEquals("allowed", await(ann, "entryResponded").getString("decision"));
            assertEquals("me", ann.join("Ann").getJSONArray("peers").getJSONObject(0).getString("id"));
            await("joined:ann");

            bob.join("Bob");
            await("entryRequested:bob:Bob");
            // A denied peer is still answered "waiting" when he joins again.
            meeting.respondEntry("bob", "denied");
            assertEquals("denied", await(bob, "entryResponded").getString("decision"));
            assertEquals("waiting", bob.join("Bob").getString("entry"));
        }
    }

    @Test
    public void theSdkAskingToJoinHearsTheAnswer() throws Exception {
        try (RemotePeer bob = peer("bob", "Bob")) {
            // Now the SDK uses the asking token; bob, already in the room, receives the
            // entryRequested with the display name "Me".
            VideoSDK.config(ASK_TOKEN);
            meeting(false, false).join();
            assertEquals("Me", await(bob, "entryRequested").getString("name"));
            bob.request("respondEntry", new JSONObject().put("peerId", "me").put("decision", "denied"));
            // A denial ends the join with JOIN_ROOM_FAILED and no "joined" event.
            await("entryResponded:me:denied", "left:JOIN_ROOM_FAILED");
            assertFalse(events.contains("joined"));

            // A fresh Meeting still asks, since the asking token stays configured; once allowed it
            // joins and sees bob.
            Meeting meeting = meeting(false, false);
            meeting.join();
            await(bob, "entryRequested");
            bob.request("respondEntry", new JSONObject().put("peerId", "me").put("decision", "allowed"));
            await("entryResponded:me:allowed", "joined", "joined:bob");
        }
    }

    @Test
    public void aPeersMicReachesOnSpeakerChanged() throws Exception {
        try (RemotePeer bob = peer("bob", "Bob")) {
            join(false, false);
            // Bob producing audio is enough for the local side to report him as the speaker.
            bob.produce("audio", new JSONObject());
            await("speaker:bob");
        }
    }

    @Test
    public void refusedControlsReachOnErrorWithTheirCodes() throws Exception {
        Meeting meeting = join(false, false);
        // A Participant built from just an id is not in the meeting. Each control on it is refused
        // with its own code, reported through onError rather than thrown.
        Participant ghost = new Participant(new JSONObject().put("id", "ghost"));
        ghost.enableMic();
        await("error:4067");
        ghost.disableMic();
        await("error:4068");
        ghost.enableWebcam();
        await("error:4069");
        ghost.disableWebcam();
        await("error:4070");
        ghost.remove();
        await("error:4066");
        ghost.pin("CAM");
        await("error:4071");
        ghost.unpin("CAM");
        await("error:4072");
        // changeMode("TALK") and respondEntry for the unknown ghost are refused the same way, with
        // 4065 and 4059.
        meeting.changeMode("TALK");
        await("error:4065");
        meeting.respondEntry("ghost", "allowed");
        await("error:4059");
    }
}
