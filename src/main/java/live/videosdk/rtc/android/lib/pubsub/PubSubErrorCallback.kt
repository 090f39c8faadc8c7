package live.videosdk.rtc.android.lib.pubsub

interface PubSubErrorCallback {
  fun onError(error: String)
}
