/*
 * Applies what the server tells about the room to the room store and turns it into room events:
 * peers that join and leave, consumers made, paused, resumed and closed. It holds the consumers of remote media,
 * keyed by consumer id, for RoomClient and WebRtcStatsMonitor. RoomClient calls it on its worker
 * thread only, so the store changes in the order the server's messages came.
 */
package live.videosdk.rtc.android.lib;

import io.github.crow_misia.mediasoup.Consumer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import live.videosdk.rtc.android.lib.lv.RoomStore;
import live.videosdk.rtc.android.lib.tracing.ComponentCategory;
import live.videosdk.rtc.android.lib.tracing.SdkTracer;

import org.json.JSONObject;

public class RoomMessageHandler {

    static class ConsumerHolder {
        final String peerId;
        final Consumer mConsumer;

        ConsumerHolder(String peerId, Consumer consumer) {
            this.peerId = peerId;
            this.mConsumer = consumer;
        }
    }

    final Map<String, ConsumerHolder> consumers = new ConcurrentHashMap<>();
    private final RoomStore roomStore;

    RoomMessageHandler(RoomStore roomStore) {
        this.roomStore = roomStore;
    }

    /** A server notification {method, data}. */
    void handleNotification(String method, JSONObject data) {
        switch (method) {
            case "newPeer":
                addPeer(data);
                break;
            case "peerClosed":
                removePeer(data.optString("peerId"), RoomClient.leaveReason(data.optString("reason")));
                break;
            case "consumerClosed":
                removeConsumer(data.optString("consumerId"));
                break;
            case "consumerPaused":
            case "consumerResumed":
                subscriptionChanged(method.equals("consumerPaused"), data);
                break;
            case "pausedAllStreams":
            case "resumedAllStreams":
                allStreamsChanged(method.equals("pausedAllStreams"), data.optString("kind"));
                break;
            default:
                SdkTracer.internal("Notification not handled yet: " + method, ComponentCategory.NETWORK);
        }
    }

    void addPeer(JSONObject peer) {
        String id = peer.optString("id");
        roomStore.getPeers().getValue().addPeer(id, peer);
        RoomClient.emit(l -> l.onPeerAdd(id, peer, null));
    }

    /** The peer's consumers go first, so its streams are disabled before it leaves. */
    void removePeer(String peerId, LeaveReason reason) {
        for (ConsumerHolder holder : consumers.values()) {
            if (holder.peerId.equals(peerId)) {
                removeConsumer(holder.mConsumer.getId());
            }
        }
        roomStore.getPeers().getValue().removePeer(peerId);
        RoomClient.emit(l -> l.onPeerRemove(peerId, null, reason));
    }

    void addConsumer(String peerId, Consumer consumer) {
        consumers.put(consumer.getId(), new ConsumerHolder(peerId, consumer));
        roomStore.getConsumers().getValue().addConsumer(consumer);
        RoomClient.emit(l -> l.onConsumerAdd(peerId, consumer.getKind(), consumer, null));
    }

    void removeConsumer(String consumerId) {
        ConsumerHolder holder = consumers.remove(consumerId);
        if (holder == null) {
            return;
        }
        holder.mConsumer.close();
        roomStore.getConsumers().getValue().removeConsumer(consumerId);
        RoomClient.emit(l -> l.onConsumerRemove(holder.peerId, consumerId, null));
    }

    private static void pauseOrResume(Consumer consumer, boolean paused) {
        if (paused) {
            consumer.pause();
        } else {
            consumer.resume();
        }
    }

    /** The server's adaptive subscriptions paused or resumed a consumer: its participant hears of it. */
    void subscriptionChanged(boolean paused, JSONObject data) {
        ConsumerHolder holder = consumers.get(data.optString("consumerId"));
        if (holder == null) {
            return;
        }
        pauseOrResume(holder.mConsumer, paused);
        String kind = data.optString("kind");
        String reason = data.optString("reason");
        RoomClient.emit(l -> {
            if (paused) {
                l.onConsumerPausedSubManager(holder.peerId, kind, reason);
            } else {
                l.onConsumerResumedSubManager(holder.peerId, kind, reason);
            }
        });
    }

    /** The server paused or resumed this side's consumers of a kind: audio, video, share (appData share: true) or all. */
    void allStreamsChanged(boolean paused, String kind) {
        for (ConsumerHolder holder : consumers.values()) {
            JSONObject appData = JsonUtils.toJsonObject(holder.mConsumer.getAppData());
            String group = appData.optBoolean("share") ? "share" : holder.mConsumer.getKind();
            if (kind.equals("all") || kind.equals(group)) {
                pauseOrResume(holder.mConsumer, paused);
            }
        }
        RoomClient.emit(l -> {
            if (paused) {
                l.onPausedAllStreams(kind);
            } else {
                l.onResumedAllStreams(kind);
            }
        });
    }

    /** On leave: the transports have closed the consumers already. */
    void clear() {
        for (String consumerId : consumers.keySet()) {
            roomStore.getConsumers().getValue().removeConsumer(consumerId);
        }
        consumers.clear();
    }
}
