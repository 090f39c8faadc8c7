/*
 * Receives the open event, each frame as raw bytes, and the close of a transport.
 */
package live.videosdk.rtc.android.lib.pubsub

internal interface PubSubTransportListener {
  fun onOpen()
  fun onFrame(bytes: ByteArray)
  fun onClosed()
}
