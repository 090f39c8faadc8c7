/*
 * Sends bytes, reporting acceptance as a Boolean, and closes or cancels a connection.
 */
package live.videosdk.rtc.android.lib.pubsub

internal interface PubSubTransport {
  fun send(bytes: ByteArray): Boolean
  fun close(code: Int, reason: String?)
  fun cancel()
}
