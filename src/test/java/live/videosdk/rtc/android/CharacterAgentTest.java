package live.videosdk.rtc.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import live.videosdk.rtc.android.agent.AgentState;
import live.videosdk.rtc.android.character.Character;
import live.videosdk.rtc.android.character.CharacterConfig;
import live.videosdk.rtc.android.character.CharacterEventHandler;
import live.videosdk.rtc.android.lib.LeaveReason;
import live.videosdk.rtc.android.listeners.MeetingEventListener;
import live.videosdk.rtc.android.listeners.ParticipantEventListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Characters brought in by the stand-in's character service, and agent peers' events, through Meeting. */
@RunWith(RobolectricTestRunner.class)
public class CharacterAgentTest {
    private static StandInServer server;
    private static int room;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final String meetingId = "ai-" + (++room);
    private Meeting meeting;
    private Character joinedCharacter;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(System.getProperty("standin.keystore"), System.getProperty("standin.password"), 0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private void join() throws InterruptedException {
        VideoSDK.initialize(app);
        VideoSDK.config("token");
        meeting = VideoSDK.initMeeting(app, meetingId, "Me", false, false, "me", null, true, null, null, "localhost:" + server.port());
        meeting.addEventListener(new MeetingEventListener() {
            @Override public void onMeetingJoined() { events.add("joined"); }
            @Override public void onMeetingLeft(LeaveReason reason) { events.add("left"); }
            @Override public void onParticipantJoined(Participant participant) { listen(participant); }

            @Override
            public void onCharacterJoined(Character character) {
                joinedCharacter = character;
                events.add("character joined:" + character.getDisplayName());
            }

            @Override
            public void onCharacterLeft(Character character) {
                events.add("character left:" + character.getDisplayName());
            }
        });
        meeting.join();
        await("joined");
    }

    private void listen(Participant participant) {
        participant.addEventListener(new ParticipantEventListener() {
            @Override public void onAgentStateChanged(AgentState state) { events.add(participant.getId() + ":" + state); }
            @Override public void onAgentMetrics(JSONObject metrics) { events.add(participant.getId() + ":" + metrics); }

            @Override
            public void onAgentTranscriptionReceived(TranscriptionSegment segment, Participant sender) {
                events.add(participant.getId() + ":" + segment.getText() + "@" + segment.getTimestamp() + " from "
                        + (sender != null ? sender.getId() : null));
            }
        });
    }

    @After
    public void leave() throws InterruptedException {
        if (events.contains("joined")) {
            meeting.leave();
            await("left");
        }
    }

    private RemotePeer peer(String id) throws Exception {
        return new RemotePeer("localhost:" + server.socketPort(), "/signaling", meetingId, id, "token");
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private void await(String event) throws InterruptedException {
        try {
            await(() -> events.remove(event));
        } catch (AssertionError e) {
            throw new AssertionError("no " + event + " in " + events);
        }
    }

    @Test
    public void createCharacterBringsACharacterWhoseStreamsAreConsumedUntilItLeaves() throws Exception {
        join();
        Singleton.addCharacterEventHandler(new CharacterEventHandler() {
            @Override public void onInitCharacter(Character c) { events.add("init:" + c.getCharacterId()); }
            @Override public void onCharacterJoined(Character c) { events.add("handler joined:" + c.getCharacterId()); }
            @Override public void onCharacterLeft() { events.add("handler left"); }
        });
        try (RemotePeer bob = peer("bob")) {
            bob.join("Bob");
            Character character = meeting.createCharacter(new CharacterConfig("tutor", "Tutor"));
            await("character joined:Tutor");
            String id = character.getCharacterId();
            await("init:" + id);
            await("handler joined:" + id);
            assertSame(character, joinedCharacter);
            assertSame(character, meeting.getCharacters().get(id));
            await(() -> character.getStreams().size() == 2);
            assertEquals(id, bob.await("characterJoined").getString("id"));
            assertEquals(id, bob.await("newConsumer").getString("peerId"));

            bob.request("removeCharacter", new JSONObject().put("id", id));
            await("character left:Tutor");
            await("handler left");
            assertTrue(meeting.getCharacters().isEmpty());
            assertTrue(character.getStreams().isEmpty());
        }
    }

    @Test
    public void anAgentsStateTranscriptAndMetricsReachItsParticipant() throws Exception {
        try (RemotePeer bot = peer("bot"); RemotePeer bob = peer("bob")) {
            bot.request("join", new JSONObject().put("displayName", "Bot").put("metaData", new JSONObject().put("agent_id", "a-1")));
            bob.join("Bob");
            join();
            bot.request("agentStateChanged", new JSONObject().put("state", "thinking"));
            await("bot:THINKING");
            bot.request("agentStateChanged", new JSONObject().put("state", "dreaming")); // unknown: IDLE
            await("bot:IDLE");
            bot.request("agentMetrics", new JSONObject().put("metrics", new JSONObject().put("latency", 120)));
            await("bot:{\"latency\":120}");

            // the sender is looked up: the local participant, a remote one, the agent itself, or none
            for (String speaker : new String[]{"me", "bob", "ghost", null}) {
                bot.request("agentTranscription", new JSONObject().put("peerId", speaker)
                        .put("segment", new JSONObject().put("text", "hi").put("timestamp", 7)));
                await("bot:hi@7 from " + (speaker == null ? "bot" : speaker.equals("ghost") ? null : speaker));
            }
        }
    }
}
