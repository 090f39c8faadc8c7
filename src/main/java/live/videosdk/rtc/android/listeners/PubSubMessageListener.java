package live.videosdk.rtc.android.listeners;

import java.util.List;

import live.videosdk.rtc.android.lib.PubSubMessage;
import live.videosdk.rtc.android.model.PubSubMessageDropInfo;

/**
 * Receives a topic's messages. Meeting also hands every message of a batch to onMessageReceived,
 * so onBatchReceived and onMessageDrop are optional.
 */
public interface PubSubMessageListener {
    void onMessageReceived(PubSubMessage message);

    default void onBatchReceived(List<PubSubMessage> messages) {
    }

    default void onMessageDrop(PubSubMessageDropInfo info) {
    }
}
