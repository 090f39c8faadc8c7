// Stands in for the platform's PubSub WebSocket server: binary Wire frames (the SDK's own ClientMessage in,
// ServerEnvelope out), topics per meeting with persisted history and per-topic sequence numbers.
package standin;

import live.videosdk.rtc.android.lib.pubsub.proto.Ack;
import live.videosdk.rtc.android.lib.pubsub.proto.ClientMessage;
import live.videosdk.rtc.android.lib.pubsub.proto.Ping;
import live.videosdk.rtc.android.lib.pubsub.proto.Publish;
import live.videosdk.rtc.android.lib.pubsub.proto.ServerBatch;
import live.videosdk.rtc.android.lib.pubsub.proto.ServerEnvelope;
import live.videosdk.rtc.android.lib.pubsub.proto.ServerMessage;
import live.videosdk.rtc.android.lib.pubsub.proto.Subscribe;
import live.videosdk.rtc.android.lib.pubsub.proto.Welcome;
import okio.ByteString;
import org.java_websocket.WebSocket;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class PubSub {
    static final int PING_INTERVAL_MS = 10_000;
    static final int HISTORY_BATCH = 50;
    /** How often a subscriber with a queue_size gets what waits in its queue. */
    static final int FLUSH_MS = 200;

    private final StandInServer server;
    private final Map<String, Map<String, Topic>> rooms = new HashMap<>();
    private final Map<WebSocket, Conn> conns = new HashMap<>();

    PubSub(StandInServer server) {
        this.server = server;
    }

    private static final class Topic {
        long seq;
        final List<ServerMessage> history = new ArrayList<>();
        final Map<Conn, Sub> subscribers = new LinkedHashMap<>();
    }

    /** A connection's subscription: its peer and, with a queue_size, the messages waiting for the next flush. */
    private static final class Sub {
        final String peerId;
        final int queueSize;
        final List<ServerMessage> queue = new ArrayList<>();

        Sub(String peerId, int queueSize) {
            this.peerId = peerId;
            this.queueSize = queueSize;
        }
    }

    private static final class Conn {
        final WebSocket ws;
        final String roomId;
        long batchSeq;
        long pingSeq;
        long pongSeq;

        Conn(WebSocket ws, String roomId) {
            this.ws = ws;
            this.roomId = roomId;
        }
    }

    void onOpen(WebSocket ws, Map<String, String> query) {
        String roomId = query.get("roomId");
        if (roomId == null || roomId.isEmpty()) {
            ws.close(1008, "no roomId");
            return;
        }
        Conn c = new Conn(ws, roomId);
        conns.put(ws, c);
        send(c, new ServerEnvelope(null, null, new Welcome(PING_INTERVAL_MS, ByteString.EMPTY), null, ByteString.EMPTY));
        server.after(PING_INTERVAL_MS, () -> ping(c));
    }

    /** Pings every interval; a connection that left two pings unanswered is closed. */
    private void ping(Conn c) {
        if (conns.get(c.ws) != c) return;
        if (c.pingSeq - c.pongSeq >= 2) {
            c.ws.close(1001, "no pong");
            return;
        }
        send(c, new ServerEnvelope(null, null, null, new Ping(++c.pingSeq, ByteString.EMPTY), ByteString.EMPTY));
        server.after(PING_INTERVAL_MS, () -> ping(c));
    }

    void onClose(WebSocket ws) {
        Conn c = conns.remove(ws);
        if (c != null) for (Topic t : rooms.getOrDefault(c.roomId, Map.of()).values()) t.subscribers.remove(c);
    }

    void onFrame(WebSocket ws, byte[] bytes) {
        Conn c = conns.get(ws);
        ClientMessage m;
        try {
            m = ClientMessage.ADAPTER.decode(bytes);
        } catch (Exception e) {
            return;
        }
        if (c == null) return;
        if (m.getSubscribe() != null) subscribe(c, m.getSubscribe());
        else if (m.getUnsubscribe() != null) {
            Topic t = topic(c, m.getUnsubscribe().getTopic());
            boolean was = t.subscribers.remove(c) != null;
            ack(c, m.getUnsubscribe().getRequest_id(), was ? "" : "not subscribed to " + m.getUnsubscribe().getTopic());
        } else if (m.getPublish() != null) publish(c, m.getPublish());
        else if (m.getGet_history() != null) ack(c, m.getGet_history().getRequest_id(), "get_history is not served");
        else if (m.getPong() != null) c.pongSeq = Math.max(c.pongSeq, m.getPong().getSeq());
    }

    /** Joins the topic, then sends up to old_message_limit persisted messages in old-messages batches, or an Ack. */
    private void subscribe(Conn c, Subscribe s) {
        if (s.getTopic().isEmpty()) {
            ack(c, s.getRequest_id(), "no topic");
            return;
        }
        Topic t = topic(c, s.getTopic());
        t.subscribers.put(c, new Sub(s.getPeer_id(), s.getQueue_size()));
        List<ServerMessage> old = new ArrayList<>();
        for (ServerMessage m : t.history) if (visible(m, s.getPeer_id())) old.add(m);
        old = old.subList(Math.max(0, old.size() - Math.max(0, s.getOld_message_limit())), old.size());
        for (int i = 0; i < old.size(); i += HISTORY_BATCH) {
            List<ServerMessage> chunk = old.subList(i, Math.min(old.size(), i + HISTORY_BATCH));
            // the first batch names the request; the rest belong to it by topic
            batch(c, s.getTopic(), "old-messages", chunk, i + HISTORY_BATCH >= old.size(), i == 0 ? s.getRequest_id() : "");
        }
        // after the history: the client takes a successful Ack as the end of it
        ack(c, s.getRequest_id(), "");
    }

    /**
     * Delivers to the topic's subscribers (only those in send_only, and the sender, when it is set); persists on request.
     * A subscriber with a queue_size gets its messages every FLUSH_MS, in one batch of at most queue_size: the oldest
     * beyond that are dropped, which it sees as a gap in seq_num.
     */
    private void publish(Conn c, Publish p) {
        if (p.getTopic().isEmpty()) {
            ack(c, p.getRequest_id(), "no topic");
            return;
        }
        Topic t = topic(c, p.getTopic());
        String id = UUID.randomUUID().toString();
        // a message for a few carries no seq: the others would read the skipped number as a loss
        long seq = p.getSend_only().isEmpty() ? ++t.seq : 0;
        ServerMessage m = new ServerMessage(p.getMessage(), p.getPayload(),
                p.getTimestamp().isEmpty() ? Instant.now().toString() : p.getTimestamp(), p.getSender_id(), p.getSender_name(),
                p.getPersist() ? id : "", id, p.getSend_only(), seq, ByteString.EMPTY);
        if (p.getPersist()) t.history.add(m);
        for (Map.Entry<Conn, Sub> e : t.subscribers.entrySet()) {
            Sub sub = e.getValue();
            if (!visible(m, sub.peerId)) continue;
            if (sub.queueSize <= 0) {
                batch(e.getKey(), p.getTopic(), "messages", List.of(m), true, "");
                continue;
            }
            if (sub.queue.isEmpty()) server.after(FLUSH_MS, () -> flush(e.getKey(), t, sub, p.getTopic()));
            sub.queue.add(m);
            if (sub.queue.size() > sub.queueSize) sub.queue.remove(0);
        }
        ack(c, p.getRequest_id(), "");
    }

    private void flush(Conn c, Topic t, Sub sub, String topic) {
        if (t.subscribers.get(c) == sub && !sub.queue.isEmpty()) batch(c, topic, "messages", sub.queue, true, "");
        sub.queue.clear();
    }

    private static boolean visible(ServerMessage m, String peerId) {
        return m.getSend_only().isEmpty() || m.getSend_only().contains(peerId) || m.getSender_id().equals(peerId);
    }

    private Topic topic(Conn c, String name) {
        return rooms.computeIfAbsent(c.roomId, k -> new HashMap<>()).computeIfAbsent(name, k -> new Topic());
    }

    private void batch(Conn c, String topic, String type, List<ServerMessage> messages, boolean last, String requestId) {
        List<ByteString> payloads = new ArrayList<>();
        for (ServerMessage m : messages) payloads.add(ByteString.of(ServerMessage.ADAPTER.encode(m)));
        long start = messages.get(0).getSeq_num(), end = messages.get(messages.size() - 1).getSeq_num();
        send(c, new ServerEnvelope(new ServerBatch(topic, payloads, type, start, end, last, ++c.batchSeq, requestId, ByteString.EMPTY),
                null, null, null, ByteString.EMPTY));
    }

    /** An empty error is a success. */
    private void ack(Conn c, String requestId, String error) {
        send(c, new ServerEnvelope(null, new Ack(requestId, error.isEmpty(), error, ByteString.EMPTY), null, null, ByteString.EMPTY));
    }

    private static void send(Conn c, ServerEnvelope envelope) {
        if (c.ws.isOpen()) c.ws.send(ServerEnvelope.ADAPTER.encode(envelope));
    }
}
