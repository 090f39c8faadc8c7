/*
 * Checks, through Meeting, how a character is created and removed and how an agent peer's state,
 * metrics and transcriptions reach its Participant. Both listener overrides turn each callback
 * into a string in the shared events list, and the tests wait for those strings with await.
 * joinedCharacter keeps the object the meeting listener received, so it can be compared by
 * identity with what createCharacter and getCharacters return. Each RemotePeer from peer(...)
 * plays another participant: its request calls drive the meeting, and its await returns a named
 * message it received, as JSON.
 */
package live.videosdk.rtc.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import live.videosdk.rtc.android.agent.AgentState;
import live.videosdk.rtc.android.character.Character;
import live.videosdk.rtc.android.character.CharacterConfig;
import live.videosdk.rtc.android.character.CharacterEventHandler;
import live.videosdk.rtc.android.listeners.MeetingEventListener;
import live.videosdk.rtc.android.listeners.ParticipantEventListener;

import org.json.JSONObject;
import org.junit.Test;

/** Characters brought in by the stand-in's character service, and agent peers' events, through Meeting. */
public class CharacterAgentTest extends StandInMeeting {
    /**
     * Set by onCharacterJoined so the test can check that the listener, createCharacter and
     * getCharacters all hand out one and the same object.
     */
    private Character joinedCharacter;

    @Override
    protected MeetingEventListener listener() {
        return new Recorder() {
            @Override
            public void onCharacterJoined(Character character) {
                joinedCharacter = character;
                // Recorded by display name, for example "character joined:Tutor", while the
                // handler below records the character id.
                events.add("character joined:" + character.getDisplayName());
            }

            @Override
            public void onCharacterLeft(Character character) {
                events.add("character left:" + character.getDisplayName());
            }
        };
    }

    @Override
    protected ParticipantEventListener listener(Participant participant) {
        return new StreamRecorder(participant) {
            // Recorded as "<participant id>:<state>", for example "bot:THINKING".
            @Override public void onAgentStateChanged(AgentState state) { events.add(id + ":" + state); }
            // The metrics object is appended as its compact JSON text, for example
            // "bot:{"latency":120}".
            @Override public void onAgentMetrics(JSONObject metrics) { events.add(id + ":" + metrics); }

            @Override
            public void onAgentTranscriptionReceived(TranscriptionSegment segment, Participant sender) {
                // A null sender is written as the text null, which is what the transcription test
                // expects for an id that matches no participant.
                events.add(id + ":" + segment.getText() + "@" + segment.getTimestamp() + " from " + (sender != null ? sender.getId() : null));
            }
        };
    }

    @Test
    public void createCharacterBringsACharacterWhoseStreamsAreConsumedUntilItLeaves() throws Exception {
        join(false, false);
        // Registered after join and before createCharacter, so its init and joined callbacks for
        // the new character are recorded.
        Singleton.addCharacterEventHandler(new CharacterEventHandler() {
            @Override public void onInitCharacter(Character c) { events.add("init:" + c.getCharacterId()); }
            @Override public void onCharacterJoined(Character c) { events.add("handler joined:" + c.getCharacterId()); }
            @Override public void onCharacterLeft() { events.add("handler left"); }
        });
        try (RemotePeer bob = peer("bob", "Bob")) {
            Character character = meeting.createCharacter(new CharacterConfig("tutor", "Tutor"));
            await("character joined:Tutor");
            String id = character.getCharacterId();
            // The handler's callbacks carry the id that createCharacter's object reports, so init
            // and joined refer to this very character.
            await("init:" + id, "handler joined:" + id);
            assertSame(character, joinedCharacter);
            assertSame(character, meeting.getCharacters().get(id));
            // Polls until the character has two streams, and it is the remote peer's consumption
            // that the following assertions check.
            await(() -> character.getStreams().size() == 2);
            // bob is told about the character and gets a consumer whose peerId is the character's
            // id.
            assertEquals(id, bob.await("characterJoined").getString("id"));
            assertEquals(id, bob.await("newConsumer").getString("peerId"));

            // The removal comes from another peer's request, yet both the listener's and the
            // handler's left callbacks must fire, the character must leave getCharacters, and its
            // streams must be cleared.
            bob.request("removeCharacter", new JSONObject().put("id", id));
            await("character left:Tutor", "handler left");
            assertTrue(meeting.getCharacters().isEmpty());
            assertTrue(character.getStreams().isEmpty());
        }
    }

    @Test
    public void anAgentsStateTranscriptAndMetricsReachItsParticipant() throws Exception {
        try (RemotePeer bot = peer("bot"); RemotePeer bob = peer("bob", "Bob")) {
            // bot joins with an agent_id in its metaData before the meeting joins, so it is
            // already a participant when its agent events arrive.
            bot.request("join", new JSONObject().put("displayName", "Bot").put("metaData", new JSONObject().put("agent_id", "a-1")));
            join(false, false);
            // The lowercase state "thinking" is expected to surface as THINKING.
            bot.request("agentStateChanged", new JSONObject().put("state", "thinking"));
            await("bot:THINKING");
            bot.request("agentStateChanged", new JSONObject().put("state", "dreaming")); // unknown: IDLE
            await("bot:IDLE");
            bot.request("agentMetrics", new JSONObject().put("metrics", new JSONObject().put("latency", 120)));
            // The metrics reach the participant as the JSON object that was sent, not as a string.
            await("bot:{\"latency\":120}");

            // the sender is looked up: the local participant, a remote one, the agent itself, or none
            for (String speaker : new String[]{"me", "bob", "ghost", null}) {
                bot.request("agentTranscription", new JSONObject().put("peerId", speaker)
                        .put("segment", new JSONObject().put("text", "hi").put("timestamp", 7)));
                // Expected senders traced: speaker "me" and "bob" give themselves, "ghost" matches
                // nobody and gives null, and a null speaker gives "bot", the agent that sent the
                // segment.
                await("bot:hi@7 from " + (speaker == null ? "bot" : speaker.equals("ghost") ? null : speaker));
            }
        }
    }
}
