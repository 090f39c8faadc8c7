/*
 * Per-topic callbacks for a batch of live messages and for a count of dropped messages.
 */
package live.videosdk.rtc.android.lib.pubsub

import live.videosdk.rtc.android.lib.PubSubMessage

internal interface PubSubFastWsEvents {
  fun onLiveBatch(topic: String, messages: List<PubSubMessage>)

  fun onMessageDrop(topic: String, droppedCount: Int)
}
