/*
 * Receives history messages in batches, with isLast set on the final batch.
 */
package live.videosdk.rtc.android.lib.pubsub

import live.videosdk.rtc.android.lib.PubSubMessage

internal interface PubSubHistorySink {
  fun onHistoryBatch(messages: List<PubSubMessage>, isLast: Boolean)
}
