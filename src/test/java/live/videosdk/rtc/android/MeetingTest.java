/*
 * Covers the Meeting lifecycle through VideoSDK.initMeeting and join: ids and names, argument
 * checks, joining, remote participants, the local mic and webcam, leave and end, and failures
 * reported through onError. Each test waits for strings recorded by the listener, such as
 * "state:<state>", "joined:<id>" and "<id>:on:<kind>", and then checks the Meeting's own state.
 * Remote participants are RemotePeer connections opened in try-with-resources.
 */
package live.videosdk.rtc.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import live.videosdk.rtc.android.agent.AgentParticipant;
import live.videosdk.rtc.android.lib.MeetingState;
import live.videosdk.rtc.android.listeners.MeetingEventListener;
import live.videosdk.rtc.android.listeners.ParticipantEventListener;

import org.json.JSONObject;
import org.junit.Test;

public class MeetingTest extends StandInMeeting {
    @Test
    public void initMeetingGivesTheLocalParticipantItsIdAndNameOrRandomOnes() {
        // The id "alice" and the name "Alice" are used as given.
        Participant given = VideoSDK.initMeeting(app, meetingId, "Alice", false, false, "alice", null, false, null, null)
                .getLocalParticipant();
        assertEquals("alice", given.getId());
        assertEquals("Alice", given.getDisplayName());
        assertTrue(given.isLocal());

        // The cast selects the overload that takes a preferred protocol; with a null id and name
        // both are generated, 8 characters for the id and 6 for the name.
        Meeting random = VideoSDK.initMeeting(app, meetingId, null, false, false, null, null, false, null, null, (VideoSDK.PreferredProtocol) null);
        assertEquals(meetingId, random.getMeetingId());
        assertEquals(8, random.getLocalParticipant().getId().length());
        assertEquals(6, random.getLocalParticipant().getDisplayName().length());
    }

    @Test
    public void initMeetingRejectsMissingMeetingIdOrTokenAndUnknownMode() {
        // A null meeting id throws NullPointerException.
        assertThrows(NullPointerException.class,
                () -> VideoSDK.initMeeting(app, null, "Me", false, false, null, null, false, null, null));
        // An unknown mode is rejected with an Error.
        assertThrows(Error.class,
                () -> VideoSDK.initMeeting(app, meetingId, "Me", false, false, null, "TALK", false, null, null));
        // With no token configured, initMeeting throws NullPointerException.
        VideoSDK.config(null);
        assertThrows(NullPointerException.class,
                () -> VideoSDK.initMeeting(app, meetingId, "Me", false, false, null, null, false, null, null));
    }

    @Test
    public void joinReachesMeetingJoinedWithTheLocalMicAndWebcam() throws Exception {
        Meeting meeting = meeting(true, true);
        meeting.join();
        // The connecting and connected states come together with the joined event and the local
        // audio and video streams.
        await("state:CONNECTING", "state:CONNECTED", "joined", "me:on:audio", "me:on:video");
        assertEquals(MeetingState.CONNECTED, meeting.getMeetingState());
        // This static flag is set by a join, and the tests below check that leave and a failed
        // join leave it off.
        assertTrue(Singleton.isUserInMeeting);
        // One stream for the mic and one for the webcam.
        assertEquals(2, meeting.getLocalParticipant().getStreams().size());
    }

    @Test
    public void anotherParticipantJoinsIsConsumedAndLeaves() throws Exception {
        Meeting meeting = join(false, false);
        try (RemotePeer bob = peer("bob")) {
            bob.join("Bob");
            await("joined:bob");
            // The local meeting shows the display name bob gave on join.
            assertEquals("Bob", meeting.getParticipants().get("bob").getDisplayName());
            bob.produce("audio", new JSONObject());
            bob.produce("video", new JSONObject());
            await("bob:on:audio", "bob:on:video");
            Stream video = streams.get("bob:video");
            // The stream's track is the consumer's track itself.
            assertSame(video.getConsumer().getTrack(), video.getTrack());
            assertEquals("video", video.getTrack().kind());
            // a listener that removes itself when a stream goes off
            Participant participant = meeting.getParticipants().get("bob");
            // The listener removes itself inside its own callback, and the leave events below
            // still arrive afterwards.
            participant.addEventListener(new ParticipantEventListener() {
                @Override
                public void onStreamDisabled(Stream stream) {
                    participant.removeEventListener(this);
                }
            });

            // bob leaving closes his video stream and removes him from the participants.
            bob.request("leave", new JSONObject());
            await("bob:off:video", "left:bob:MANUAL_LEAVE_CALLED");
            assertTrue(meeting.getParticipants().isEmpty());
        }
    }

    @Test
    public void micAndWebcamGoOffAndOnForBothSides() throws Exception {
        try (RemotePeer bob = peer("bob", "Bob")) {
            Meeting meeting = join(true, true);
            // With mic and webcam on, bob consumes both before the test changes them.
            bob.await("newConsumer");
            bob.await("newConsumer");

            // Muting closes bob's audio consumer.
            meeting.muteMic();
            await("me:off:audio");
            assertEquals("audio", bob.await("consumerClosed").getString("kind"));
            CustomStreamTrack mic = VideoSDK.createAudioTrack(null, app);
            // Unmuting with a given track makes that track the stream's track and gives bob a new
            // audio consumer.
            meeting.unmuteMic(mic);
            await("me:on:audio");
            assertSame(mic.getTrack(), streams.get("me:audio").getTrack());
            assertEquals("audio", bob.await("newConsumer").getString("kind"));

            meeting.disableWebcam();
            await("me:off:video");
            // The room client reports the webcam off once it is disabled.
            assertFalse(Singleton.roomClient.isWebcamEnabled());
            assertEquals("video", bob.await("consumerClosed").getString("kind"));
            // A 1280x720 front camera track in motion mode, the size the layer count below is
            // checked against.
            CustomStreamTrack cam = VideoSDK.createCameraVideoTrack("h720p_w1280p", "front",
                    CustomStreamTrack.VideoMode.MOTION, true, app, null);
            meeting.enableWebcam(cam);
            await("me:on:video");
            assertSame(cam.getTrack(), streams.get("me:video").getTrack());
            JSONObject consumer = bob.await("newConsumer");
            assertEquals("video", consumer.getString("kind"));
            // 1280x720 in three simulcast layers, as SdkCapabilities computes them
            assertEquals(3, consumer.getJSONObject("rtpParameters").getJSONArray("encodings").length());
        }
    }

    @Test
    public void leaveLeavesTheMeetingAndEndEndsItForEveryone() throws Exception {
        try (RemotePeer bob = peer("bob", "Bob")) {
            // Counted before joining, so the wait after leave checks that the number of socket
            // worker threads falls back to no more than this.
            long socketWorkers = threads("SocketWorker");
            Meeting meeting = join(false, false);
            // a listener that removes itself when the meeting is left
            meeting.addEventListener(new MeetingEventListener() {
                @Override
                public void onMeetingLeft() {
                    // Removes through the field, which join sets to this same meeting.
                    MeetingTest.this.meeting.removeEventListener(this);
                }
            });
            meeting.leave();
            // Leaving passes through CLOSING to CLOSED, with the reason MANUAL_LEAVE_CALLED.
            await("state:CLOSING", "left:MANUAL_LEAVE_CALLED", "state:CLOSED");
            assertEquals(MeetingState.CLOSED, meeting.getMeetingState());
            assertFalse(Singleton.isUserInMeeting);
            assertEquals("me", bob.await("peerClosed").getString("peerId"));
            await(() -> threads("SocketWorker") <= socketWorkers);

            meeting = join(false, false);
            // end closes the meeting for bob too, with the reason MEETING_END_API on both sides.
            meeting.end();
            await("left:MEETING_END_API");
            assertEquals("MEETING_END_API", bob.await("close").getString("reason"));
            assertEquals(MeetingState.CLOSED, meeting.getMeetingState());
        }
    }

    @Test
    public void aRefusedTokenReachesOnErrorWithItsCode() throws Exception {
        // A join with this token ends in error 4002 and state FAILED, and the flag stays off.
        VideoSDK.config("");
        Meeting meeting = meeting(false, false);
        meeting.join();
        await("error:4002", "state:FAILED");
        assertFalse(Singleton.isUserInMeeting);
    }

    @Test
    public void aFailedServerConfigReachesOnError3012() throws Exception {
        // The last argument gives another address for the server config; that fetch fails and is
        // reported as 3012.
        meeting(false, false, null, "localhost:1").join();
        await("error:3012");
    }

    @Test
    public void micBeforeJoinReachesOnError3001() throws Exception {
        // Unmuting before join is reported through onError, not thrown.
        meeting(false, false).unmuteMic();
        await("error:3001");
    }

    @Test
    public void peersComeWithOrWithoutMetaDataAndAgentsAsAgentParticipants() throws Exception {
        try (RemotePeer ann = peer("ann"); RemotePeer bot = peer("bot"); RemotePeer bob = peer("bob")) {
            // ann and bot join before the local meeting does; bob joins after it.
            ann.request("join", new JSONObject().put("displayName", "Ann").put("metaData", new JSONObject().put("role", "host")));
            // agent_id and agent_name in the metadata are what make bot an agent.
            bot.request("join", new JSONObject().put("displayName", "Bot")
                    .put("metaData", new JSONObject().put("agent_id", "agent-1").put("agent_name", "Bot")));
            Meeting meeting = join(false, false);
            bob.join("Bob");
            await("joined:ann", "joined:bot", "joined:bob");
            // joined maps ids to the participants reported by the join events.
            assertEquals("host", joined.get("ann").getMetaData().getString("role"));
            assertFalse(joined.get("ann").isAgent());
            assertNull(joined.get("bob").getMetaData());
            Participant agent = joined.get("bot");
            assertTrue(agent.isAgent());
            assertEquals("agent-1", ((AgentParticipant) agent).getAgentId());
            // The agent's id is taken out of its metadata and exposed through getAgentId instead.
            assertFalse(agent.getMetaData().has("agent_id"));
            assertNotNull(meeting.getParticipants().get("bot"));
        }
    }
}
