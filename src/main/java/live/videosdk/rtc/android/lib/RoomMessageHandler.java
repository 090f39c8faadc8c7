/*
 * Applies what the server tells about the room to the room store and turns it into room events:
 * peers that join and leave, consumers made, paused, resumed and closed, and the room's other notifications
 * (recording and other jobs, relays, characters, agents, ...). It holds the consumers of remote media,
 * keyed by consumer id, for RoomClient and WebRtcStatsMonitor. RoomClient calls it on its worker
 * thread only, so the store changes in the order the server's messages came.
 */
package live.videosdk.rtc.android.lib;

import io.github.crow_misia.mediasoup.Consumer;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import live.videosdk.rtc.android.Singleton;
import live.videosdk.rtc.android.lib.lv.RoomStore;
import live.videosdk.rtc.android.lib.model.Peer;
import live.videosdk.rtc.android.lib.model.Peers;
import live.videosdk.rtc.android.lib.tracing.ComponentCategory;
import live.videosdk.rtc.android.lib.tracing.SdkTracer;
import live.videosdk.rtc.android.lib.transcription.TranscriptionText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.FrameCryptor;

public class RoomMessageHandler {

    /**
     * Ties a consumer to the peer it came from, so removePeer can find a peer's consumers and the
     * pause and resume events can name the peer.
     */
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

    /**
     * Keyed by consumer id. Its concurrent iterators let removePeer and switchRoom walk the map
     * while removeConsumer deletes from it, without a ConcurrentModificationException.
     */
    final Map<String, ConsumerHolder> consumers = new ConcurrentHashMap<>();
    private final RoomStore roomStore;

    RoomMessageHandler(RoomStore roomStore) {
        this.roomStore = roomStore;
    }

    /** A server notification {method, data}. */
    void handleNotification(String method, JSONObject data) {
        // Fields are read with optString and optLong, so a missing key reads as an empty string or
        // 0 rather than throwing. An unknown method only leaves a trace.
        switch (method) {
            case "newPeer":
                addPeer(data);
                break;
            case "peerClosed":
                // RoomClient.leaveReason maps the server's reason string to a LeaveReason.
                removePeer(data.optString("peerId"), RoomClient.leaveReason(data.optString("reason")));
                break;
            case "consumerClosed":
                removeConsumer(data.optString("consumerId"));
                break;
            case "consumerPaused":
            case "consumerResumed":
                // Both cases share one path, and the method name gives the direction:
                // consumerPaused pauses and consumerResumed resumes.
                subscriptionChanged(method.equals("consumerPaused"), data);
                break;
            case "pausedAllStreams":
            case "resumedAllStreams":
                allStreamsChanged(method.equals("pausedAllStreams"), data.optString("kind"));
                break;
            case "mediaRelayRequestReceived":
                RoomClient.emit(l -> l.onMediaRelayRequestReceived(data.optString("relayPeerId"), data.optString("relayMeetingId"),
                        data.optString("name")));
                break;
            case "mediaRelayRequestResponse":
                RoomClient.emit(l -> l.onMediaRelayRequestResponse(data.optString("decidedBy"), data.optString("decision")));
                break;
            case "mediaRelayStarted":
                RoomClient.emit(l -> l.onMediaRelayStarted(data.optString("meetingId")));
                break;
            case "mediaRelayStopped":
                RoomClient.emit(l -> l.onMediaRelayStopped(data.optString("meetingId"), data.optString("reason")));
                break;
            case "mediaRelayError":
                RoomClient.emit(l -> l.onMediaRelayError(data.optString("meetingId"), data.optString("reason")));
                break;
            case "characterJoined":
                RoomClient.emit(l -> l.onCharacterAdd(data.optString("id"), data));
                break;
            case "characterLeft":
                RoomClient.emit(l -> l.onCharacterRemove(data.optString("id")));
                break;
            case "agentStateChanged":
                RoomClient.emit(l -> l.onAgentStateChanged(data.optString("peerId"), data.optString("state")));
                break;
            case "agentTranscription": {
                // Read before the lambda so each listener gets the same object. An absent segment
                // becomes an empty JSONObject.
                JSONObject segment = data.optJSONObject("segment");
                RoomClient.emit(l -> l.onAgentTranscription(data.optString("peerId"), segment != null ? segment : new JSONObject()));
                break;
            }
            case "agentMetrics": {
                JSONObject metrics = data.optJSONObject("metrics");
                RoomClient.emit(l -> l.onAgentMetrics(metrics != null ? metrics : new JSONObject()));
                break;
            }
            case "activeSpeaker":
                // The null default makes a missing peerId reach listeners as null, unlike the
                // empty strings used elsewhere.
                RoomClient.emit(l -> l.onSpeakerChanged(data.optString("peerId", null)));
                break;
            case "peerModeChanged":
                RoomClient.emit(l -> l.onPeerModeChanged(data));
                break;
            case "entryRequested":
                RoomClient.emit(l -> l.onEntryRequested(data.optString("peerId"), data.optString("name")));
                break;
            case "entryResponded":
                RoomClient.emit(l -> l.onEntryResponded(data.optString("peerId"), data.optString("decision"), null));
                break;
            case "recordingStateChanged":
            case "livestreamStateChanged":
            case "hlsStateChanged":
            case "transcriptionStateChanged":
                jobStateChanged(method, data);
                break;
            case "transcriptionText": {
                // Built once so every listener gets the same TranscriptionText. A missing
                // timestamp gives 0.
                TranscriptionText text = new TranscriptionText(data.optString("participantId"), data.optString("participantName"),
                        data.optString("text"), data.optLong("timestamp"), data.optString("type"));
                RoomClient.emit(l -> l.onTranscriptionText(text));
                break;
            }
            case "whiteboardStarted":
                RoomClient.emit(l -> l.onWhiteboardStarted(data.optString("url")));
                break;
            case "whiteboardStopped":
                RoomClient.emit(l -> l.onWhiteboardStopped());
                break;
            case "realtimestoreChanged":
                // The null default lets an absent value reach listeners as null rather than as an
                // empty string.
                RoomClient.emit(l -> l.onRealtimeStoreDataChanged(data.optString("key"), data.optString("value", null),
                        data.optString("updatedBy")));
                break;
            case "codecNotSupported": // RoomClient switches the webcam's codec on its worker
                break;
            default:
                SdkTracer.internal("Notification not handled yet: " + method, ComponentCategory.NETWORK);
        }
    }

    /** A job that the server stopped on its own comes with its 500x errorCode. */
    private void jobStateChanged(String method, JSONObject data) {
        // An absent status reads as empty, which ends in neither suffix, so only the state
        // callback fires. Example: RECORDING_STARTED sets started to true, and each listener gets
        // onRecordingStateChanged and then onRecordingStarted.
        String status = data.optString("status");
        boolean started = status.endsWith("_STARTED");
        boolean stopped = status.endsWith("_STOPPED");
        // The error goes out before the job's callbacks, and only for a stopped status with a
        // nonzero errorCode. A missing code reads as 0 and raises nothing.
        if (stopped && data.optInt("errorCode") != 0) {
            RoomClient.emitError(data.optInt("errorCode"));
        }
        switch (method) {
            case "recordingStateChanged":
                RoomClient.emit(l -> {
                    l.onRecordingStateChanged(status);
                    if (started) {
                        l.onRecordingStarted();
                    } else if (stopped) {
                        l.onRecordingStopped();
                    }
                });
                break;
            case "livestreamStateChanged":
                RoomClient.emit(l -> {
                    l.onLivestreamStateChanged(status);
                    if (started) {
                        l.onLivestreamStarted();
                    } else if (stopped) {
                        l.onLivestreamStopped();
                    }
                });
                break;
            case "hlsStateChanged":
                RoomClient.emit(l -> {
                    l.onHlsStateChanged(data);
                    if (started) {
                        l.onHlsStarted();
                    } else if (stopped) {
                        l.onHlsStopped();
                    }
                });
                break;
            // From handleNotification, only transcriptionStateChanged arrives here. It gets the
            // whole data object and no started or stopped callback.
            default:
                RoomClient.emit(l -> l.onTranscriptionStateChanged(data));
        }
    }

    void addPeer(JSONObject peer) {
        String id = peer.optString("id");
        // The peer is stored before the event fires, so listeners already find it. A missing id is
        // passed on as an empty string.
        roomStore.getPeers().getValue().addPeer(id, peer);
        RoomClient.emit(l -> l.onPeerAdd(id, peer, null));
    }

    /** The peer's consumers go first, so its streams are disabled before it leaves. */
    void removePeer(String peerId, LeaveReason reason) {
        // The concurrent map allows removal while its values are iterated. Each removed consumer
        // fires onConsumerRemove before onPeerRemove fires.
        for (ConsumerHolder holder : consumers.values()) {
            if (holder.peerId.equals(peerId)) {
                removeConsumer(holder.mConsumer.getId());
            }
        }
        roomStore.getPeers().getValue().removePeer(peerId);
        RoomClient.emit(l -> l.onPeerRemove(peerId, null, reason));
    }

    void addConsumer(String peerId, Consumer consumer) {
        // The order is the holder map, then the store, then onConsumerAdd, with the consumer's
        // kind passed as its type.
        consumers.put(consumer.getId(), new ConsumerHolder(peerId, consumer));
        roomStore.getConsumers().getValue().addConsumer(consumer);
        RoomClient.emit(l -> l.onConsumerAdd(peerId, consumer.getKind(), consumer, null));
    }

    void removeConsumer(String consumerId) {
        // An unknown or already removed id returns null here. So a repeated consumerClosed, or one
        // already handled by removePeer, does nothing and fires no event.
        ConsumerHolder holder = consumers.remove(consumerId);
        if (holder == null) {
            return;
        }
        // The media consumer is closed and its cryptor disposed before the store drops it and
        // listeners hear of it.
        holder.mConsumer.close();
        if (holder.cryptor != null) {
            holder.cryptor.dispose();
        }
        roomStore.getConsumers().getValue().removeConsumer(consumerId);
        RoomClient.emit(l -> l.onConsumerRemove(holder.peerId, consumerId, null));
    }

    /**
     * Shared by subscriptionChanged and allStreamsChanged.
     */
    static void pauseOrResume(Consumer consumer, boolean paused) {
        if (paused) {
            consumer.pause();
        } else {
            consumer.resume();
        }
    }

    /** The server's adaptive subscriptions paused or resumed a consumer: its participant hears of it. */
    void subscriptionChanged(boolean paused, JSONObject data) {
        // A consumer that this side no longer holds is ignored, with no event.
        ConsumerHolder holder = consumers.get(data.optString("consumerId"));
        if (holder == null) {
            return;
        }
        // The consumer is paused or resumed before listeners hear. kind and reason come from the
        // notification, not from the consumer.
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
            // Screen share is told apart only by appData share: true. Example: kind video pauses
            // camera video consumers but not a video consumer whose appData has share true; only
            // share or all reaches that one.
            JSONObject appData = JsonUtils.toJsonObject(holder.mConsumer.getAppData());
            String group = appData.optBoolean("share") ? "share" : holder.mConsumer.getKind();
            if (kind.equals("all") || kind.equals(group)) {
                pauseOrResume(holder.mConsumer, paused);
            }
        }
        // Fires once after the loop, whether or not any consumer matched.
        RoomClient.emit(l -> {
            if (paused) {
                l.onPausedAllStreams(kind);
            } else {
                l.onResumedAllStreams(kind);
            }
        });
    }

    /**
     * The local peer moved to another meeting: its consumers close, every listener hears
     * onRemoveParticipantForSwitchMeeting while the store still holds the old peers (Meeting reads them
     * there on the main thread), then the store takes the new meeting's peers.
     */
    void switchRoom(JSONArray peers) throws JSONException, InterruptedException {
        // Each removal closes a consumer and fires onConsumerRemove before listeners hear of the
        // switch.
        for (String consumerId : consumers.keySet()) {
            removeConsumer(consumerId);
        }
        // The worker blocks until the main thread has called every listener, so the peers below
        // are not cleared while an override still reads them. An interrupt while waiting throws
        // InterruptedException out of switchRoom.
        CountDownLatch fannedOut = new CountDownLatch(1);
        Singleton.getMainHandler().post(() -> {
            for (RoomEventListener listener : Singleton.getListeners()) {
                listener.onRemoveParticipantForSwitchMeeting();
            }
            fannedOut.countDown();
        });
        fannedOut.await();
        Peers store = roomStore.getPeers().getValue();
        // The copy lets the store's own removePeer run during the loop. This bypasses this class's
        // removePeer, so old peers fire no onPeerRemove.
        for (Peer peer : new ArrayList<>(store.getAllPeers())) {
            store.removePeer(peer.getId());
        }
        // Each new peer goes through addPeer and fires onPeerAdd. An element that is not a JSON
        // object throws JSONException after the earlier peers were added.
        for (int i = 0; i < peers.length(); i++) {
            addPeer(peers.getJSONObject(i));
        }
    }

    /** On leave: the transports have closed the consumers already. */
    void clear() {
        // Only the store entries are removed here. Consumers are not closed and no listener events
        // fire.
        for (String consumerId : consumers.keySet()) {
            roomStore.getConsumers().getValue().removeConsumer(consumerId);
        }
        for (ConsumerHolder holder : consumers.values()) {
            if (holder.cryptor != null) {
                holder.cryptor.dispose();
            }
        }
        // The map is emptied last, after both loops have read the holders.
        consumers.clear();
    }
}
