/*
 * A single-method interface, so a lambda can receive each error string.
 */
package live.videosdk.rtc.android.lib.pubsub

fun interface PubSubErrorCallback {
  fun onError(error: String)
}
