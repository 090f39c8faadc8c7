/*
 * Adapts OkHttp WebSockets to the pub/sub transport interfaces. Each connect call opens one socket
 * on a shared client and forwards open events and binary frames to the listener. It returns a
 * transport that sends on, closes or cancels that socket. Only the ByteString message overload is
 * overridden, so text frames are not forwarded.
 */
package live.videosdk.rtc.android.lib.pubsub

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString
import okio.ByteString.Companion.toByteString

internal class OkHttpPubSubTransportFactory : PubSubTransportFactory {
  private val client = OkHttpClient.Builder().build()

  override fun connect(url: String, listener: PubSubTransportListener): PubSubTransport {
    // Each connection has its own flag, so onClosed reaches the listener at most once, whichever
    // of OkHttp's close or failure callbacks arrives first.
    var notifiedClosed = false
    val webSocket =
        client.newWebSocket(
            Request.Builder().url(url).build(),
            object : WebSocketListener() {
              override fun onOpen(webSocket: WebSocket, response: Response) {
                listener.onOpen()
              }

              override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                listener.onFrame(bytes.toByteArray())
              }

              override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                notifyClosed("closed code=$code reason=$reason")
              }

              override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                notifyClosed("failure ${t.javaClass.simpleName}: ${t.message} (http=${response?.code})")
              }

              private fun notifyClosed(why: String) {
                if (!notifiedClosed) {
                  notifiedClosed = true
                  listener.onClosed()
                }
              }
            },
        )
    return object : PubSubTransport {
      // Passes on OkHttp's result, which is false when the socket is closing or closed, or its
      // outgoing queue is full.
      override fun send(bytes: ByteArray): Boolean = webSocket.send(bytes.toByteString())

      override fun close(code: Int, reason: String?) {
        webSocket.close(code, reason)
      }

      override fun cancel() {
        webSocket.cancel()
      }
    }
  }
}
