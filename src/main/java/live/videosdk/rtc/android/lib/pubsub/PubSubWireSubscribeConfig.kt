/*
 * Holds the four subscribe settings as immutable values with data-class equality.
 */
package live.videosdk.rtc.android.lib.pubsub

internal data class PubSubWireSubscribeConfig(
  val oldMessageLimit: Int,
  val realtimeOverflow: String,
  val queueSize: Int,
  val newMessageLimit: Int,
)
