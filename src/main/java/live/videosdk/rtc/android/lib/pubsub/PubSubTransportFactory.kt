/*
 * Opens a transport for a URL and reports its events to the given listener.
 */
package live.videosdk.rtc.android.lib.pubsub

internal interface PubSubTransportFactory {
  fun connect(url: String, listener: PubSubTransportListener): PubSubTransport
}
