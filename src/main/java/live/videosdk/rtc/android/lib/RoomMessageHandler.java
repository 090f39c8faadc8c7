/*
 * Applies what the server tells about the room to the room store and turns it into room events:
 * peers that join and leave, consumers made and closed. It holds the consumers of remote media,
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
import org.webrtc.FrameCryptor;

public class RoomMessageHandler {

    static class ConsumerHolder {
        final String peerId;
        final Consumer mConsumer;
        /** Its frame cryptor while a key provider is set. */
        FrameCryptor cryptor;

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
        if (holder.cryptor != null) {
            holder.cryptor.dispose();
        }
        roomStore.getConsumers().getValue().removeConsumer(consumerId);
        RoomClient.emit(l -> l.onConsumerRemove(holder.peerId, consumerId, null));
    }

    /** On leave: the transports have closed the consumers already. */
    void clear() {
        for (String consumerId : consumers.keySet()) {
            roomStore.getConsumers().getValue().removeConsumer(consumerId);
        }
        for (ConsumerHolder holder : consumers.values()) {
            if (holder.cryptor != null) {
                holder.cryptor.dispose();
            }
        }
        consumers.clear();
    }
}
