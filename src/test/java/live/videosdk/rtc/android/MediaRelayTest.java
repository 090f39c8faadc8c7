/*
 * Drives media relay and switchTo on a Meeting against a second meeting whose participants are
 * RemotePeer connections. The listener turns each relay callback into a string in events. It also
 * keeps the RelayRequestListener from an incoming request in relayRequest, so a test can answer
 * that request later. Tests check both sides: the strings recorded locally, and the messages each
 * remote peer receives, awaited by name. Every remote peer is opened in try-with-resources, so it
 * is closed when its test ends.
 */
package live.videosdk.rtc.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.util.HashSet;
import java.util.Set;

import live.videosdk.rtc.android.listeners.MeetingEventListener;
import live.videosdk.rtc.android.listeners.RelayRequestListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Media relay and switchTo through Meeting, with the other meeting's participants played by RemotePeers. */
public class MediaRelayTest extends StandInMeeting {
    /**
     * Id of the second meeting, built from the first: a meetingId of "m1" gives "m1-other".
     */
    private final String other = meetingId + "-other";
    /**
     * Overwritten on each incoming request, so accept or reject always answers the latest one.
     */
    private RelayRequestListener relayRequest;

    @Override
    protected MeetingEventListener listener() {
        // Records "started:<id>", "stopped:<id>:<reason>", "relayError:<id>",
        // "response:<by>:<decision>" and "request:<peer>:<meeting>:<name>", which the awaits below
        // match exactly.
        return new Recorder() {
            @Override public void onMediaRelayStarted(String id) { events.add("started:" + id); }
            @Override public void onMediaRelayStopped(String id, String reason) { events.add("stopped:" + id + ":" + reason); }
            @Override public void onMediaRelayError(String id, String error) { events.add("relayError:" + id); }
            @Override public void onMediaRelayRequestResponse(String by, String decision) { events.add("response:" + by + ":" + decision); }

            @Override
            public void onMediaRelayRequestReceived(String peerId, String fromMeetingId, String name, RelayRequestListener listener) {
                relayRequest = listener;
                events.add("request:" + peerId + ":" + fromMeetingId + ":" + name);
            }
        };
    }

    /**
     * Builds a JSONObject from alternating keys and values, so kv must have an even length:
     * data("a", 1, "b", 2) puts a=1 and b=2, while an odd count reads past the end of the array
     * and throws.
     */
    private static JSONObject data(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    @Test
    public void anAllowedRelayBringsEveryKindToTheOtherMeetingUntilItStops() throws Exception {
        try (RemotePeer bob = peer(other, "bob", "token")) {
            bob.join("Bob");
            join(true, true);
            meeting.requestMediaRelay(other, null, null); // the SDK's token, the default kinds
            JSONObject asked = bob.await("mediaRelayRequestReceived");
            // The request bob sees names the relaying peer, the meeting it comes from and that
            // peer's display name, and nothing else.
            assertEquals(data("relayPeerId", "me", "relayMeetingId", meetingId, "name", "Me").toString(), asked.toString());
            bob.request("relayRequestResponse", data("decision", "allowed", "relayPeerId", "me", "relayMeetingId", meetingId));
            await("response:bob:allowed", "started:" + other);
            assertEquals("me", bob.await("newPeer").getString("id"));
            // The two consumers may arrive in either order, so their kinds are gathered into a
            // set; with mic and webcam both on, one audio and one video consumer come.
            Set<String> kinds = new HashSet<>();
            kinds.add(bob.await("newConsumer").getString("kind"));
            kinds.add(bob.await("newConsumer").getString("kind"));
            assertEquals(Set.of("audio", "video"), kinds);

            // Stopping closes both of those consumers on bob's side, and then the relayed peer
            // itself.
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
        try (RemotePeer carol = peer(other, "carol", "token")) {
            carol.join("Carol");
            carol.produce("audio", new JSONObject());
            carol.produce("video", new JSONObject());
            // Asks for video only, although carol produces both kinds.
            JSONObject ask = data("meetingId", meetingId, "token", "token", "kinds", new JSONArray().put("video"));
            carol.request("requestMediaRelay", ask);
            await("request:carol:" + other + ":Carol");
            // Rejecting sends carol a "denied" decision, and she can then ask again with the same
            // request.
            relayRequest.reject();
            assertEquals("denied", carol.await("mediaRelayRequestResponse").getString("decision"));

            carol.request("requestMediaRelay", ask);
            await("request:carol:" + other + ":Carol");
            relayRequest.accept();
            assertEquals(data("decidedBy", "me", "decision", "allowed", "meetingId", meetingId).toString(),
                    carol.await("mediaRelayRequestResponse").toString());
            carol.await("mediaRelayStarted");
            // The relayed peer shows up here as a joined participant with its video on.
            await("joined:carol", "carol:on:video");

            carol.request("leave", new JSONObject()); // a relaying peer that leaves ends its relay
            await("carol:off:video", "left:carol:MANUAL_LEAVE_CALLED");
            // Audio was not among the requested kinds, so it never came on.
            assertFalse(events.contains("carol:on:audio"));
        }
    }

    @Test
    public void emptyIdsThrowFirstAndRefusedRequestsReachTheirErrors() throws Exception {
        // Not joined yet; this local variable shadows the field for the checks made before join.
        Meeting meeting = meeting(false, false);
        // Empty or null ids throw at once, before anything is sent.
        assertThrows(IllegalArgumentException.class, () -> meeting.requestMediaRelay("", null, null));
        assertThrows(IllegalArgumentException.class, () -> meeting.stopMediaRelay(null));
        assertThrows(IllegalArgumentException.class, () -> meeting.switchTo(""));
        assertThrows(IllegalArgumentException.class, () -> meeting.switchTo(null, "token"));
        // Before join, a well-formed request is reported through onError rather than thrown.
        meeting.requestMediaRelay(other, null, null);
        await("error:3001");

        meeting.join();
        await("joined");
        // Relaying to a meeting with no one in it fails through both the relay error callback and
        // onError.
        meeting.requestMediaRelay("nobody-" + other, null, null);
        await("relayError:nobody-" + other, "error:4078");
        // No relay to that meeting was started, so stopping it is refused as well.
        meeting.stopMediaRelay(other);
        await("relayError:" + other, "error:4079");
        // Switching to the meeting already joined is refused.
        meeting.switchTo(meetingId);
        await("error:4076");
        try (RemotePeer carol = peer(other, "carol", "token")) {
            carol.join("Carol");
            // No kinds are given in this request.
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
        // bob is given a name and never calls join, yet he produces at once; carol waits in the
        // other meeting.
        try (RemotePeer bob = peer("bob", "Bob"); RemotePeer carol = peer(other, "carol", "token")) {
            bob.produce("audio", new JSONObject());
            carol.join("Carol");
            carol.produce("video", new JSONObject());
            join(true, false);
            await("bob:on:audio");
            // Waits until bob consumes the local mic, so the consumer carol gets later can be
            // compared with it.
            bob.await("newConsumer");

            meeting.switchTo(other);
            // The switch takes down bob's audio and bob himself, with reason UNKNOWN, and joins
            // the other meeting, where carol and her video appear.
            await("bob:off:audio", "left:bob:UNKNOWN", "joined", "joined:carol", "carol:on:video");
            assertEquals(Set.of("carol"), meeting.getParticipants().keySet());
            // On bob's side the local participant's departure carries the reason SWITCH_ROOM.
            assertEquals("SWITCH_ROOM", bob.await("peerClosed").getString("reason"));
            assertEquals("me", carol.await("newPeer").getString("id"));
            assertEquals("audio", carol.await("newConsumer").getString("kind")); // the same mic producer
        }
    }
}
