/*
 * Exercises the data features of a joined Meeting: PubSub topics, the RealtimeStore, the
 * whiteboard and base64 file transfer. A second participant, bob, is created before each test. For
 * PubSub, a remote peer gets its own PubSubFastWsClient through chatOf, so messages can be checked
 * from the other side. Local PubSub listeners and callbacks write strings into events, and the
 * tests wait for those exact strings or poll a list with await. Refusals from the server arrive
 * through the meeting listener as "error:<code>" strings.
 */
package live.videosdk.rtc.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import live.videosdk.rtc.android.lib.PubSubMessage;
import live.videosdk.rtc.android.lib.pubsub.PubSubFastWsClient;
import live.videosdk.rtc.android.lib.pubsub.PubSubFastWsEvents;
import live.videosdk.rtc.android.lib.pubsub.PubSubWireSubscribeConfig;
import live.videosdk.rtc.android.listeners.MeetingEventListener;
import live.videosdk.rtc.android.listeners.PubSubMessageListener;
import live.videosdk.rtc.android.listeners.RealtimeStoreCallback;
import live.videosdk.rtc.android.listeners.TaskCompletionListener;
import live.videosdk.rtc.android.model.PubSubMessageDropInfo;
import live.videosdk.rtc.android.model.PubSubPublishOptions;
import live.videosdk.rtc.android.model.PubSubSubscribeOptions;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** PubSub, RealtimeStore, whiteboard and files through Meeting, against the stand-in with a second participant. */
public class MeetingDataTest extends StandInMeeting {
    /**
     * Created anew before each test.
     */
    private RemotePeer bob;

    @Before
    public void bobJoins() throws Exception {
        // Given a display name; the tests below use bob as a participant without calling join on
        // him.
        bob = peer("bob", "Bob");
    }

    @After
    public void bobLeaves() {
    }

    @Override
    protected MeetingEventListener listener() {
        // Adds the whiteboard callbacks to what Recorder records: the url on start,
        // "whiteboard:stopped" on stop.
        return new Recorder() {
            @Override
            public void onWhiteboardStarted(String url) {
                events.add("whiteboard:" + url);
            }

            @Override
            public void onWhiteboardStopped() {
                events.add("whiteboard:stopped");
            }
        };
    }

    /** Records "<name>:<senderId>:<message>", batches as "<name>:batch:<messages>" and drops as "<name>:drop:<count>". */
    private PubSubMessageListener listener(String name) {
        // name prefixes every string, so listeners on different topics can be told apart in the
        // one events list.
        return new PubSubMessageListener() {
            @Override
            public void onMessageReceived(PubSubMessage message) {
                events.add(name + ":" + message.getSenderId() + ":" + message.getMessage());
            }

            @Override
            public void onBatchReceived(List<PubSubMessage> messages) {
                // A batch is recorded as one comma-joined string: messages "2" and "3" under the
                // name "log" give "log:batch:2,3".
                List<String> texts = new ArrayList<>();
                for (PubSubMessage m : messages) texts.add(m.getMessage());
                events.add(name + ":batch:" + String.join(",", texts));
            }

            @Override
            public void onMessageDrop(PubSubMessageDropInfo info) {
                events.add(name + ":drop:" + info.getDroppedCount());
            }
        };
    }

    /**
     * Options that mark a publish as persisted, which is what lets a later subscriber ask for it
     * as history.
     */
    private static PubSubPublishOptions persist() {
        PubSubPublishOptions options = new PubSubPublishOptions();
        options.setPersist(true);
        return options;
    }

    /** That remote peer's own PubSub client, subscribed to "chat": the messages it gets go to {@code got}, its subscribe as "subscribed". */
    private static PubSubFastWsClient chatOf(RemotePeer peer, String id, String name, List<String> got) throws Exception {
        // The PubSub url comes from the peer's own getPubSubConfig request; id and name identify
        // this client.
        PubSubFastWsClient client = new PubSubFastWsClient(peer.request("getPubSubConfig", new JSONObject()).getString("url"),
                id, name, new PubSubFastWsEvents() {
                    @Override
                    public void onLiveBatch(String topic, List<? extends PubSubMessage> messages) {
                        for (PubSubMessage m : messages) got.add(m.getMessage());
                    }

                    @Override
                    public void onMessageDrop(String topic, int droppedCount) {
                    }
                });
        // Each call of the subscribe callback adds "subscribed" to got, which the tests wait for
        // and remove before checking messages.
        client.subscribe("chat", new PubSubWireSubscribeConfig(0, "", 0, 0), (messages, isLast) -> got.add("subscribed"));
        return client;
    }

    @Test
    public void pubSubCarriesMessagesBothWaysAndSendOnlyLimitsWhoReceives() throws Exception {
        join(false, false);
        List<String> bobGot = new CopyOnWriteArrayList<>();
        PubSubFastWsClient bobPubSub = chatOf(bob, "bob", "Bob", bobGot);
        meeting.pubSub.subscribe("chat", listener("chat"));
        // Removing the marker both waits for bob's subscription and keeps the marker out of the
        // list compared below.
        await(() -> bobGot.remove("subscribed"));

        PubSubPublishOptions toCarol = new PubSubPublishOptions();
        // Limits "secret" to carol, who is not in this meeting.
        toCarol.setSendOnly(Collections.singletonList("carol"));
        meeting.pubSub.publish("chat", "secret", toCarol);
        meeting.pubSub.publish("chat", "all", null);
        // The sender receives both messages itself, including the one sent only to carol.
        await("chat:me:secret", "chat:me:all");
        await(() -> bobGot.contains("all"));
        // Bob got only "all", because sendOnly kept "secret" from him.
        assertEquals(List.of("all"), bobGot);

        // A message from bob's own client reaches the local listener with bob as the sender.
        bobPubSub.publish("chat", "hi", new JSONObject().put("n", 1), false, List.of(), e -> { });
        await("chat:bob:hi");
        bobPubSub.close();
    }

    @Test
    public void afterSwitchToPubSubIsTheOtherMeetings() throws Exception {
        join(false, false);
        meeting.pubSub.subscribe("chat", listener("chat"));
        meeting.pubSub.publish("chat", "here", null);
        await("chat:me:here");
        // carol waits in a second meeting, subscribed to a topic with the same name.
        try (RemotePeer carol = peer(meetingId + "-y", "carol", "token")) {
            carol.join("Carol");
            List<String> carolGot = new CopyOnWriteArrayList<>();
            PubSubFastWsClient carolPubSub = chatOf(carol, "carol", "Carol", carolGot);
            await(() -> carolGot.remove("subscribed"));

            // After the switch, "chat" is the new meeting's topic: a publish from here reaches
            // carol, and carol's reaches the listener subscribed before the switch.
            meeting.switchTo(meetingId + "-y");
            await("joined", "joined:carol");
            meeting.pubSub.publish("chat", "there", null);
            await(() -> carolGot.contains("there"));
            carolPubSub.publish("chat", "hi", null, false, List.of(), e -> { });
            await("chat:carol:hi");
            carolPubSub.close();
        }
    }

    @Test
    public void pubSubHistoryGapsAndRefusals() throws Exception {
        join(false, false);
        // Three persisted messages, published before anyone subscribes to "log".
        for (String m : new String[]{"1", "2", "3"}) meeting.pubSub.publish("log", m, persist());
        PubSubSubscribeOptions lastTwo = new PubSubSubscribeOptions();
        // Asks for two old messages: of 1, 2 and 3, the batch holds 2 and 3, and 1 never arrives.
        lastTwo.setOldMessageLimit(2);
        PubSubMessageListener log = listener("log");
        meeting.pubSub.subscribe("log", log, lastTwo);
        await("log:batch:2,3", "log:me:2");
        assertFalse(events.contains("log:me:1"));
        // Subscribing the same listener to the same topic a second time throws.
        assertThrows(IllegalArgumentException.class, () -> meeting.pubSub.subscribe("log", log));

        // a queue of one: what waits beyond it is dropped, and the subscriber sees the gap in the sequence
        PubSubSubscribeOptions queueOfOne = new PubSubSubscribeOptions();
        queueOfOne.setQueueSize(1);
        meeting.pubSub.subscribe("fast", listener("fast"), queueOfOne);
        meeting.pubSub.publish("fast", "a", null);
        await("fast:me:a");
        // Once a has been delivered, b, c and d are sent back to back: the listener is told two
        // were dropped, and d, the last, still arrives.
        for (String m : new String[]{"b", "c", "d"}) meeting.pubSub.publish("fast", m, null);
        await("fast:drop:2", "fast:me:d");
        assertFalse(events.contains("fast:me:b"));

        PubSubMessageListener refused = listener("refused");
        // An empty topic is refused through onError, not thrown.
        meeting.pubSub.subscribe("", refused);
        await("error:4088");
        meeting.pubSub.subscribe("", refused); // the refusal took the listener back
        await("error:4088");
        // Publishing to an empty topic is refused with its own code.
        meeting.pubSub.publish("", "x", null);
        await("error:4087");
    }

    @Test
    public void realtimeStoreKeepsValuesAndTellsObserversWhoSetThem() throws Exception {
        join(false, false);
        RealtimeStoreCallback<String> callback = new RealtimeStoreCallback<String>() {
            @Override
            public void onSuccess(String value) {
                events.add("ok:" + value);
            }

            @Override
            public void onError(String error) {
                // Keeps the first 17 characters, exactly "Payload too large", so any further
                // detail in the error text does not change the recorded string.
                events.add("failed:" + error.substring(0, 17));
            }
        };
        // Records the value and the id of the participant who set it, or null when no participant
        // is given.
        meeting.realtimeStore.observe("k", (value, by) -> events.add("changed:" + value + ":" + (by != null ? by.getId() : null)));
        meeting.realtimeStore.set("k", "v1", callback);
        await("ok:v1", "changed:v1:me");
        // A set by bob over his own connection reaches the observer with bob's id.
        bob.request("realtimestoreSet", new JSONObject().put("key", "k").put("value", "v2"));
        await("changed:v2:bob");
        meeting.realtimeStore.get("k", callback);
        await("ok:v2");
        // A key never set yields a null value through onSuccess, recorded as "ok:null".
        meeting.realtimeStore.get("unknown", callback);
        await("ok:null");

        // A value of 1025 'x' characters: the new char array starts filled with '\0', which
        // replace turns into 'x'.
        meeting.realtimeStore.set("k", new String(new char[1025]).replace('\0', 'x'), callback);
        await("failed:Payload too large");
        // The refused set left the stored value unchanged.
        assertEquals("v2", bob.request("realtimestoreGet", new JSONObject().put("key", "k")).getString("value"));
    }

    @Test
    public void whiteboardStartsAndStopsForEveryone() throws Exception {
        join(false, false);
        // Start and stop are sent back to back; the stop is refused with 4056, yet the whiteboard
        // still starts, as bob's event shows.
        meeting.startWhiteboard();
        meeting.stopWhiteboard();
        await("error:4056");
        String url = bob.await("whiteboardStarted").getString("url");
        await("whiteboard:" + url);
        // A second start while it runs is refused; a stop then ends it for bob too, and a stop
        // after that is refused with another code.
        meeting.startWhiteboard();
        await("error:4054");
        meeting.stopWhiteboard();
        await("whiteboard:stopped");
        bob.await("whiteboardStopped");
        meeting.stopWhiteboard();
        await("error:4055");
    }

    @Test
    public void filesGoUpAndComeBackAsTheSameBase64() throws Exception {
        // Five bytes, including 0 and 255, encoded as base64 without line breaks.
        String data = Base64.encodeToString(new byte[]{0, 1, 2, (byte) 255, 42}, Base64.NO_WRAP);
        // A one-element array, so the anonymous listener can store the first result.
        String[] url = new String[1];
        TaskCompletionListener<String, String> listener = new TaskCompletionListener<String, String>() {
            @Override
            public void onComplete(String result) {
                // Only the first result is kept, and that is the upload's url; later results come
                // from fetches.
                if (url[0] == null) url[0] = result;
                // A result equal to the original data is a fetch; anything else counts as the
                // upload's url.
                events.add(result.equals(data) ? "fetched" : "uploaded");
            }

            @Override
            public void onError(String error) {
                events.add("failed:" + error);
            }
        };
        // meeting(...) also sets the meeting field used below; empty data fails through onError
        // with this message, on a meeting never joined.
        meeting(false, false).uploadBase64File("", "token", "a.bin", listener);
        await("failed:please provide base64Data to upload a file");
        // The file name contains a space.
        meeting.uploadBase64File(data, "token", "a b.bin", listener);
        await("uploaded");
        // The upload url points at the local server's files path; url[0] is printed if the check
        // fails.
        assertTrue(url[0], url[0].startsWith("https://localhost:" + server.port() + "/v1/files/"));
        meeting.fetchBase64File(url[0], "token", listener);
        await("fetched");
        // An altered url is not found, and the error text starts with the HTTP status.
        meeting.fetchBase64File(url[0] + "x", "token", listener);
        await(() -> events.stream().anyMatch(e -> e.startsWith("failed:HTTP 404")));
    }
}
