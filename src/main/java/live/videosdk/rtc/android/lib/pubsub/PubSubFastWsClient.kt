package live.videosdk.rtc.android.lib.pubsub

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.TimeUnit
import kotlin.collections.ArrayDeque

import live.videosdk.rtc.android.lib.PubSubMessage
import live.videosdk.rtc.android.lib.pubsub.proto.Ack
import live.videosdk.rtc.android.lib.pubsub.proto.ClientMessage
import live.videosdk.rtc.android.lib.pubsub.proto.Ping
import live.videosdk.rtc.android.lib.pubsub.proto.Pong
import live.videosdk.rtc.android.lib.pubsub.proto.Publish
import live.videosdk.rtc.android.lib.pubsub.proto.ServerBatch
import live.videosdk.rtc.android.lib.pubsub.proto.ServerEnvelope
import live.videosdk.rtc.android.lib.pubsub.proto.ServerMessage
import live.videosdk.rtc.android.lib.pubsub.proto.Subscribe
import live.videosdk.rtc.android.lib.pubsub.proto.Unsubscribe

import okio.ByteString
import okio.ByteString.Companion.encodeUtf8
import org.json.JSONObject

/**
 * Protobuf pub/sub client over a single WebSocket transport.
 *
 * Every subscribe declares `old_message_limit`; `lastSeqByTopic` only detects
 * sequence gaps in live batches and is dropped whenever the realtime range is
 * invalidated.
 *
 * Threading: every public verb posts its body onto [executor] and every
 * transport callback ([PubSubTransportListener]) to the same serialized
 * worker. All mutable state is touched only on that worker.
 *
 * Reconnect: established subscriptions re-send `old_message_limit=0` so the
 * reconnect attaches the live stream with no duplicate backfill, while
 * never-established ones keep their original history limit; anything still
 * pending is failed with [ERROR_DISCONNECTED] and the outbound queue is
 * dropped.
 */
internal class PubSubFastWsClient @JvmOverloads constructor(
  private val url: String,
  private val peerId: String,
  private val senderName: String,
  private val events: PubSubFastWsEvents,
  private val transportFactory: PubSubTransportFactory = OkHttpPubSubTransportFactory(),
  private val executor: ScheduledExecutorService = ScheduledThreadPoolExecutor(1) { r ->
    Thread(r, "pubsub-fastws").apply {
      isDaemon = true
    }
  }.apply {
    removeOnCancelPolicy = true
    executeExistingDelayedTasksAfterShutdownPolicy = false
  },
  // Abort a socket stuck before its first welcome so the close
  // drives the standard reconnect loop instead of a connect-limbo.
  private val welcomeTimeoutMs: Long = 10_000,
) {
  private var transport: PubSubTransport? = null
  private var socketOpen = false
  @Volatile private var intentionalClose = false
  @Volatile private var reconnecting = false
  private var closeCount = 0
  private var reconnectAttempt = 0
  private var needsReplay = false
  private val outQueue = ArrayDeque<ByteArray>()

  private class Pending(
    val onError: (String) -> Unit,
    val onSettled: (() -> Unit)?,
    val timeout: ScheduledFuture<*>?,
    val onRejected: ((String) -> Unit)? = null,
  )

  private class Subscription(
    val requestId: String,
    val topic: String,
    val config: PubSubWireSubscribeConfig,
    val sink: PubSubHistorySink,
    val onRejected: (String) -> Unit,
  ) {
    var established = false
    var historyDone = false
  }

  // Both keyed by request_id.
  private val pending = HashMap<String, Pending>()
  private val subscriptions = LinkedHashMap<String, Subscription>()

  // Request_ids currently transferring a topic's history (consulted when a
  // batch omits request_id). Several may overlap for one topic; the oldest
  // one owns a batch without request_id.
  private val activeReplayByTopic = HashMap<String, ArrayDeque<String>>()
  private val lastSeqByTopic = HashMap<String, Long>() // topic -> last seq seen

  // Negotiated interval + liveness state, worker-only.
  private var pingIntervalMs = 0
  private var lastFrameAtMs = 0L
  private var lastPingAtMs = 0L
  private var lastPingSeq = 0L
  private var watchdog: ScheduledFuture<*>? = null
  private var welcomeGuard: ScheduledFuture<*>? = null

  private val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
    timeZone = TimeZone.getTimeZone("UTC")
  }
  private val isoParseFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).apply {
    timeZone = TimeZone.getTimeZone("UTC")
  }

  // ISO-8601 timestamp with optional fraction and offset -> epoch millis, or null.
  private fun parseTimestamp(raw: String): Long? {
    val (base, fraction, offset) = TIMESTAMP_RX.matchEntire(raw)?.destructured ?: return null
    val millis = fraction.padEnd(3, '0').take(3)
    val rfc822Offset = if (offset.isNotEmpty() && offset != "Z") offset.replace(":", "") else "+0000"
    return try {
      isoParseFormat.parse("$base.$millis$rfc822Offset")?.time
    } catch (_: Throwable) {
      null
    }
  }

  /** True while backing off before (or awaiting) a reconnect. */
  fun isDisconnected(): Boolean = reconnecting

  /** True after [close]. */
  fun isClosed(): Boolean = intentionalClose

  /** Backoff: `min(1000ms * 2^attempt, 30s)` plus ±25% jitter, floored at the
   *  1s base. */
  internal fun reconnectDelayMs(attempt: Int): Long {
    val base = minOf(RECONNECT_BASE_DELAY_MS shl attempt.coerceIn(0, 5), RECONNECT_MAX_DELAY_MS)
    val jitter = (base * RECONNECT_JITTER_RATIO * (ThreadLocalRandom.current().nextDouble() * 2 - 1)).toLong()
    return maxOf(RECONNECT_BASE_DELAY_MS, base + jitter)
  }

  /** Run a body on the serialized worker; ignore if it was already shut
   *  down. */
  private fun post(task: () -> Unit) {
    try {
      executor.execute(task)
    } catch (_: RejectedExecutionException) {
    }
  }

  // Sink-only form — delegates to the onError-bearing form below with an
  // ignored callback.
  fun subscribe(topic: String, config: PubSubWireSubscribeConfig, sink: PubSubHistorySink) =
    subscribe(topic, config, sink) { }

  fun subscribe(topic: String, config: PubSubWireSubscribeConfig, sink: PubSubHistorySink, onError: PubSubErrorCallback) = post {
    if (intentionalClose || reconnecting) {
      onError.onError(ERROR_DISCONNECTED)
      return@post
    }
    val requestId = UUID.randomUUID().toString()
    val sub = Subscription(requestId, topic, config, sink) { onError.onError(it) }
    subscriptions[requestId] = sub
    addPending(requestId, { })
    sendOrQueue(ClientMessage(subscribe = subscribeFrame(topic, config, requestId)))
    if (socketOpen) sub.established = true // open now: a reconnect resumes it with new messages only
  }

  fun unsubscribe(topic: String) = unsubscribe(topic) { }

  fun unsubscribe(topic: String, onError: PubSubErrorCallback) = post {
    if (intentionalClose || reconnecting) {
      onError.onError(ERROR_DISCONNECTED)
      return@post
    }
    subscriptions.values.removeAll { it.topic == topic }
    activeReplayByTopic.remove(topic)
    lastSeqByTopic.remove(topic)
    val requestId = UUID.randomUUID().toString()
    addPending(
      requestId,
      { },
      onRejected = { onError.onError(it) },
    )
    sendOrQueue(ClientMessage(unsubscribe = Unsubscribe(topic = topic, request_id = requestId)))
  }

  /** Fire-and-forget publish; delivery failures surface via [onError]. */
  fun publish(
    topic: String,
    message: String,
    payload: JSONObject?,
    persist: Boolean,
    sendOnly: List<String>,
    onError: PubSubErrorCallback,
  ) = post {
    if (intentionalClose || reconnecting) {
      onError.onError(ERROR_DISCONNECTED)
      return@post
    }
    val requestId = UUID.randomUUID().toString()
    addPending(requestId, { onError.onError(it) })
    sendOrQueue(
      ClientMessage(
        publish = Publish(
          topic = topic,
          message = message,
          sender_id = peerId,
          sender_name = senderName,
          timestamp = isoFormat.format(Date()),
          payload = payload?.toString()?.encodeUtf8() ?: ByteString.EMPTY,
          persist = persist,
          send_only = sendOnly,
          request_id = requestId,
        ),
      ),
    )
  }

  /** Intentional, permanent shutdown — rejects pending work, drops subscriptions
   *  and the queue, closes the transport and shuts the worker down. */
  fun close() = post {
    intentionalClose = true
    stopWatchdog()
    stopWelcomeGuard()
    rejectAllPending("pubsub client closed")
    subscriptions.clear()
    activeReplayByTopic.clear()
    lastSeqByTopic.clear()
    outQueue.clear()
    transport?.close(1000, "client closed")
    transport = null
    socketOpen = false
    executor.shutdown()
  }

  // Worker thread. Connects lazily; frames sent before the socket is open are
  // queued until [handleOpen].
  private fun sendOrQueue(frame: ClientMessage) {
    ensureConnected()
    val bytes = ClientMessage.ADAPTER.encode(frame)
    if (socketOpen) transport?.send(bytes) else outQueue.add(bytes)
  }

  private fun ensureConnected() {
    if (transport != null || intentionalClose) return
    transport = transportFactory.connect(
      url = url,
      listener = object : PubSubTransportListener {
        override fun onOpen() {
          post { handleOpen() }
        }

        override fun onFrame(bytes: ByteArray) {
          post { handleFrame(bytes) }
        }

        override fun onClosed() {
          post { handleClosed() }
        }
      },
    )
  }

  // Worker thread. On first open the drained outQueue carries the pre-issued
  // subscribes; after a reconnect the surviving subscriptions are re-sent.
  private fun handleOpen() {
    socketOpen = true
    reconnecting = false
    reconnectAttempt = 0 // attempt count resets on successful connect
    // The socket is open but nothing is usable until the first welcome —
    // arm the guard.
    startWelcomeGuard()
    while (outQueue.isNotEmpty()) {
      transport?.send(outQueue.removeFirst())
    }
    if (needsReplay) {
      needsReplay = false
      for (sub in subscriptions.values) {
        // Established subscriptions resume with limit=0 (new traffic only);
        // never-established ones keep their original history limit.
        val config = if (sub.established) sub.config.copy(oldMessageLimit = 0) else sub.config
        addPending(sub.requestId, { })
        sendOrQueue(ClientMessage(subscribe = subscribeFrame(sub.topic, config, sub.requestId)))
      }
    }
    for (sub in subscriptions.values) sub.established = true
  }

  // Worker thread. Fail every in-flight request with [ERROR_DISCONNECTED],
  // drop the history-continuity state and the queue, and — unless we closed
  // on purpose — schedule the backoff reconnect. Subscriptions survive and
  // are re-sent on the next open.
  private fun handleClosed() {
    socketOpen = false
    transport = null
    stopWatchdog()
    stopWelcomeGuard()
    rejectAllPending(ERROR_DISCONNECTED)
    activeReplayByTopic.clear()
    lastSeqByTopic.clear()
    outQueue.clear() // survivors re-sync via replay; queued re-subscribes would double up
    if (intentionalClose) return
    reconnecting = true
    needsReplay = true
    closeCount++
    executor.schedule({ reconnect() }, reconnectDelayMs(reconnectAttempt++), TimeUnit.MILLISECONDS)
  }

  // Worker thread. Guards against a racing duplicate open.
  private fun reconnect() {
    if (intentionalClose || transport != null) return
    ensureConnected()
  }

  private fun subscribeFrame(topic: String, config: PubSubWireSubscribeConfig, requestId: String) = Subscribe(
    topic = topic,
    peer_id = peerId,
    request_id = requestId,
    queue_size = config.queueSize,
    realtime_overflow = config.realtimeOverflow,
    old_message_limit = config.oldMessageLimit,
    new_message_limit = config.newMessageLimit,
  )

  // Only callable from the worker.
  private fun addPending(
    requestId: String,
    onError: (String) -> Unit,
    onSettled: (() -> Unit)? = null,
    onRejected: ((String) -> Unit)? = null,
  ) {
    val timeout = try {
      executor.schedule({
        // Remove-first: only a request still pending times out here.
        if (pending.remove(requestId) != null) onError("request timed out")
      }, REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS)
    } catch (_: RejectedExecutionException) {
      null // worker already shut down: no timeout
    }
    pending[requestId] = Pending(onError, onSettled, timeout, onRejected)
  }

  /** Only callable from the worker: remove-first claim (timeout race safety). */
  private fun settlePending(requestId: String): Pending? {
    val p = pending.remove(requestId) ?: return null
    p.timeout?.cancel(false)
    return p
  }

  // Reject and clear every in-flight pending (disconnect or terminal shutdown).
  // Only callable from the worker.
  private fun rejectAllPending(reason: String) {
    val victims = pending.values.toList()
    pending.clear()
    for (p in victims) {
      p.timeout?.cancel(false)
      p.onError(reason)
    }
  }

  // Decode boundary — a malformed envelope is dropped and never kills the
  // serialized worker. Every frame resets the liveness timer; `welcome`
  // carries the negotiated ping interval.
  private fun handleFrame(bytes: ByteArray) {
    lastFrameAtMs = nowMs()
    val envelope = try {
      ServerEnvelope.ADAPTER.decode(bytes)
    } catch (_: Throwable) {
      return
    }
    try {
      when {
        envelope.welcome != null -> {
          stopWelcomeGuard() // post-welcome the liveness watchdog takes over
          pingIntervalMs = envelope.welcome.ping_interval_ms
          lastPingAtMs = nowMs() // grace for the first server ping
          startWatchdog()
        }
        envelope.ping != null -> handlePing(envelope.ping)
        envelope.ack != null -> handleAck(envelope.ack)
        envelope.batch != null -> handleBatch(envelope.batch)
      }
    } catch (_: Throwable) {
      // Per-frame isolation: a frame that fails to dispatch is ignored.
    }
  }

  // Answer a server ping with a pong. Only ever called from the worker thread.
  private fun handlePing(ping: Ping) {
    lastPingAtMs = nowMs()
    lastPingSeq = ping.seq
    sendOrQueue(ClientMessage(pong = Pong(seq = ping.seq)))
  }

  private fun nowMs(): Long = System.nanoTime() / 1_000_000

  private fun startWatchdog() {
    watchdog?.cancel(false)
    watchdog = null
    if (pingIntervalMs <= 0) return // no ping interval — no liveness probe
    lastFrameAtMs = nowMs() // liveness clock starts at welcome, not at first frame
    watchdog = executor.scheduleWithFixedDelay(::checkServerLiveness, 2L * pingIntervalMs, pingIntervalMs.toLong(), TimeUnit.MILLISECONDS)
  }

  private fun stopWatchdog() {
    watchdog?.cancel(false)
    watchdog = null
  }

  // Welcome guard: a socket that opened but never welcomed gets cancelled,
  // driving the standard onClosed reconnect. Only ever called from the worker
  // thread.
  private fun startWelcomeGuard() {
    stopWelcomeGuard()
    welcomeGuard = executor.schedule({
      welcomeGuard = null // fired: nothing left to cancel
      stopWatchdog()
      transport?.cancel() // reconnects via onClosed, unlike the intentional [close]
      Unit
    }, welcomeTimeoutMs, TimeUnit.MILLISECONDS)
  }

  private fun stopWelcomeGuard() {
    welcomeGuard?.cancel(false)
    welcomeGuard = null
  }

  /** No frame for two intervals = dead link; cancel so [handleClosed]
   *  runs through the standard reconnect. Only ever called from the worker
   *  thread. */
  private fun checkServerLiveness() {
    val now = nowMs()
    if (now - lastFrameAtMs <= 2L * pingIntervalMs) return
    stopWatchdog()
    transport?.cancel()
  }

  // Only callable from the worker (from the decode boundary in [handleFrame]).
  private fun handleAck(ack: Ack) {
    val p = settlePending(ack.request_id) ?: return
    if (!ack.ok) {
      val reason = ack.error.ifEmpty { "rejected" }
      subscriptions.remove(ack.request_id)?.let { it.onRejected(reason) }
      p.onRejected?.invoke(reason)
      p.onError(reason)
      return
    }
    subscriptions[ack.request_id]?.let {
      if (!it.historyDone) {
        it.historyDone = true
        // an ack ends the subscription's history with an empty final batch.
        it.sink.onHistoryBatch(emptyList(), true)
      }
    }
    p.onSettled?.invoke()
  }

  // Only callable from the worker (from the decode boundary in [handleFrame]).
  private fun handleBatch(batch: ServerBatch) {
    when (batch.batch_type) {
      "old-messages" -> handleHistoryBatch(batch)
      "messages" -> handleLiveBatch(batch)
      "gap" -> {
        // [start_seq, end_seq] dropped — NOT a continuous advance, so drop
        // the cursor; the next messages batch re-seats it.
        val dropped = (batch.end_seq - batch.start_seq + 1).toInt()
        if (dropped > 0) events.onMessageDrop(batch.topic, dropped)
        lastSeqByTopic.remove(batch.topic)
      }
    }
  }

  // A history transfer is identified by its request_id. Overlapping
  // subscribes can interleave, so a batch without a request_id belongs to the
  // front in-flight request_id for that topic; the batch is then fed to the
  // owning subscription's sink.
  private fun handleHistoryBatch(batch: ServerBatch) {
    val topic = batch.topic
    val generationRequestId = if (batch.request_id.isNotEmpty()) {
      settlePending(batch.request_id)
      activeReplayByTopic.getOrPut(topic) { ArrayDeque() }.let { if (batch.request_id !in it) it.add(batch.request_id) }
      batch.request_id
    } else {
      // Use the oldest in-flight transfer for this topic.
      activeReplayByTopic[topic]?.firstOrNull()
    }

    if (batch.is_last && generationRequestId != null) {
      activeReplayByTopic[topic]?.let { generations ->
        generations.remove(generationRequestId)
        if (generations.isEmpty()) activeReplayByTopic.remove(topic)
      }
    }

    val requestId = generationRequestId ?: return
    val sub = subscriptions[requestId] ?: return
    // Guard so a stray batch after completion can't re-fire the sink.
    if (sub.historyDone) return
    if (batch.is_last) sub.historyDone = true

    sub.sink.onHistoryBatch(decodePayloads(batch), batch.is_last) // backfill
  }

  // Live messages; a seq advance > 1 over the last seen seq counts as dropped.
  private fun handleLiveBatch(batch: ServerBatch) {
    val messages = ArrayList<PubSubMessage>(batch.payloads.size)
    var totalDropped = 0
    for (raw in batch.payloads) {
      val m = try {
        ServerMessage.ADAPTER.decode(raw)
      } catch (_: Throwable) {
        continue
      }
      // A content message without a seq carries no loss signal.
      if (m.seq_num > 0) {
        val last = lastSeqByTopic[batch.topic]
        if (last != null && m.seq_num - last > 1) totalDropped += (m.seq_num - last - 1).toInt()
        lastSeqByTopic[batch.topic] = maxOf(last ?: 0L, m.seq_num)
      }
      messages.add(toPubSubMessage(m, batch.topic))
    }
    if (totalDropped > 0) events.onMessageDrop(batch.topic, totalDropped)
    if (messages.isNotEmpty()) events.onLiveBatch(batch.topic, messages)
  }

  // Decode each payload of a batch; undecodable payloads are skipped.
  private fun decodePayloads(batch: ServerBatch): List<PubSubMessage> = batch.payloads.mapNotNull { raw ->
    try {
      toPubSubMessage(ServerMessage.ADAPTER.decode(raw), batch.topic)
    } catch (_: Throwable) {
      null
    }
  }

  private fun toPubSubMessage(sm: ServerMessage, topic: String): PubSubMessage {
    val msg = PubSubMessage()
    msg.topic = topic
    msg.message = sm.message
    msg.senderId = sm.sender_id
    msg.senderName = sm.sender_name
    // ServerMessage carries the message UUID in `message_id`.
    msg.id = sm.message_id
    parseTimestamp(sm.timestamp)?.let { msg.timestamp = it }
    // PubSubMessage exposes payload as a JSONObject. Accept JSON objects only
    // here; arrays/scalars cannot round-trip through PubSubMessage.
    val payloadText = sm.payload.utf8()
    if (payloadText.startsWith("{")) {
      try {
        msg.payload = JSONObject(payloadText)
      } catch (_: Throwable) {
        // Not a valid JSON object: the payload is left unset.
      }
    }
    return msg
  }

  companion object {
    const val ERROR_DISCONNECTED = "Operation Timeout."

    private const val RECONNECT_BASE_DELAY_MS = 1000L
    private const val RECONNECT_MAX_DELAY_MS = 30_000L
    private const val RECONNECT_JITTER_RATIO = 0.25
    private const val REQUEST_TIMEOUT_MS = 30_000L
    val TIMESTAMP_RX = Regex("^(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(?:\\.(\\d+))?(Z|[+-]\\d{2}:?\\d{2})?$")
  }
}
