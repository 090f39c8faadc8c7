/*
 * Drives the pub-sub WebSocket client with a fake transport and an inline executor, so that every
 * step runs synchronously on the test thread. The factory records each connection's listener and
 * decodes every frame the client sends into a ClientMessage. serve pushes encoded ServerEnvelope
 * frames into the newest connection, and events collects live message texts and drop counts. Tests
 * subscribe, then feed history, live, gap, ack and close frames, and check the callbacks and the
 * frames sent.
 */
package live.videosdk.rtc.android.lib.pubsub

import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.Callable
import java.util.concurrent.Delayed
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import live.videosdk.rtc.android.lib.PubSubMessage
import live.videosdk.rtc.android.lib.pubsub.proto.Ack
import live.videosdk.rtc.android.lib.pubsub.proto.ClientMessage
import live.videosdk.rtc.android.lib.pubsub.proto.ServerBatch
import live.videosdk.rtc.android.lib.pubsub.proto.ServerEnvelope
import live.videosdk.rtc.android.lib.pubsub.proto.ServerMessage
import live.videosdk.rtc.android.lib.pubsub.proto.Welcome
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PubSubFastWsClientTest {
    /** Runs posted work at once on the caller's thread; keeps timed work until [runTimers]. */
    private class InlineExecutor : AbstractExecutorService(), ScheduledExecutorService {
        private val timers = ArrayList<FutureTask<*>>()

        /**
         * Copies the list and clears it before running, so a task scheduled while these run waits
         * for the next call instead of changing the list being iterated.
         */
        fun runTimers() = timers.toList().also { timers.clear() }.forEach { it.run() }

        /**
         * Each kept task runs its callable at most once when run. The delay is ignored: getDelay
         * reports 0 and compareTo calls every task equal, so only list order decides.
         */
        private fun <V> keep(c: Callable<V>): ScheduledFuture<V> = object : FutureTask<V>(c), ScheduledFuture<V> {
            override fun getDelay(unit: TimeUnit) = 0L
            override fun compareTo(other: Delayed) = 0
        }.also { timers += it }

        override fun execute(command: Runnable) = command.run()
        override fun schedule(command: Runnable, delay: Long, unit: TimeUnit) = keep(Executors.callable(command))
        override fun <V> schedule(callable: Callable<V>, delay: Long, unit: TimeUnit) = keep(callable)
        /**
         * Repeating work is kept as a one-shot task, so each runTimers call runs it once and it is
         * not queued again.
         */
        override fun scheduleAtFixedRate(command: Runnable, initialDelay: Long, period: Long, unit: TimeUnit) = schedule(command, 0, unit)
        override fun scheduleWithFixedDelay(command: Runnable, initialDelay: Long, delay: Long, unit: TimeUnit) = schedule(command, 0, unit)
        override fun shutdown() {}
        override fun shutdownNow() = emptyList<Runnable>()
        override fun isShutdown() = false
        override fun isTerminated() = false
        override fun awaitTermination(timeout: Long, unit: TimeUnit) = true
    }

    private val sent = ArrayList<ClientMessage>()
    /**
     * Gets one listener per connect call. Tests use last() as the current socket and size to count
     * reconnects.
     */
    private val connections = ArrayList<PubSubTransportListener>()
    private val factory = object : PubSubTransportFactory {
        override fun connect(url: String, listener: PubSubTransportListener): PubSubTransport {
            connections += listener
            return object : PubSubTransport {
                /**
                 * Decoding each frame lets tests read subscribe and publish fields; bytes that are
                 * not a ClientMessage make send throw.
                 */
                override fun send(bytes: ByteArray) = sent.add(ClientMessage.ADAPTER.decode(bytes))
                /**
                 * Close and cancel do nothing, so a socket closes only when a test calls onClosed
                 * on its listener.
                 */
                override fun close(code: Int, reason: String?) {}
                override fun cancel() {}
            }
        }
    }
    private val live = ArrayList<String>()
    private val drops = ArrayList<Int>()
    private val events = object : PubSubFastWsEvents {
        override fun onLiveBatch(topic: String, messages: List<PubSubMessage>) {
            // Appends only the message texts, in arrival order, across all live batches.
            messages.mapTo(live) { it.message }
        }

        override fun onMessageDrop(topic: String, droppedCount: Int) {
            drops += droppedCount
        }
    }
    private val executor = InlineExecutor()
    private val client = PubSubFastWsClient("wss://localhost/pubsub", "peer-1", "Ann", events, factory, executor)
    private val history = ArrayList<String>()
    private val errors = ArrayList<String>()

    /** Subscribes to "chat" with a history of 10, opens the socket and welcomes; gives the request id. */
    private fun subscribe(): String {
        // The history limit of 10 is the value the first test checks in the sent subscribe frame.
        val config = PubSubWireSubscribeConfig(oldMessageLimit = 10, realtimeOverflow = "drop-oldest", queueSize = 100, newMessageLimit = 0)
        val sink = object : PubSubHistorySink {
            override fun onHistoryBatch(messages: List<PubSubMessage>, isLast: Boolean) {
                messages.mapTo(history) { it.message }
            }
        }
        client.subscribe("chat", config, sink) { errors += it }
        // Only the first subscribe on a client opens and welcomes the socket. The subscribe frame
        // is expected only after onOpen and the welcome, which is why an empty sent list marks the
        // first call.
        if (sent.isEmpty()) {
            connections.last().onOpen()
            serve(ServerEnvelope(welcome = Welcome(ping_interval_ms = 0)))
        }
        // The !! throws if the newest frame is not a subscribe, for example if the client held the
        // request back.
        return sent.last().subscribe!!.request_id
    }

    private fun serve(envelope: ServerEnvelope) = connections.last().onFrame(ServerEnvelope.ADAPTER.encode(envelope))

    /**
     * isLast defaults to true exactly when a request id is given, so history batches end their
     * request unless told not to. Each seq n becomes message "m" + n: batch("messages", 3, 4)
     * carries m3 and m4 with seq 3 and 4.
     */
    private fun batch(type: String, vararg seqs: Long, requestId: String = "", isLast: Boolean = requestId.isNotEmpty()) = ServerEnvelope(
        batch = ServerBatch(
            topic = "chat",
            batch_type = type,
            request_id = requestId,
            is_last = isLast,
            payloads = seqs.map { ServerMessage(message = "m$it", seq_num = it).encodeByteString() },
        ),
    )

    @Test
    fun subscribeGivesHistoryThenLiveMessages() {
        val requestId = subscribe()
        serve(batch("old-messages", 1, 2, requestId = requestId))
        serve(batch("messages", 3, 4))

        // single() also checks that the whole exchange sent just this one frame.
        val frame = sent.single().subscribe!!
        assertEquals(listOf("chat", "peer-1", 10), listOf(frame.topic, frame.peer_id, frame.old_message_limit))
        assertEquals(listOf("m1", "m2"), history)
        assertEquals(listOf("m3", "m4"), live)
    }

    @Test
    fun aHistoryInSeveralBatchesEndsWithItsLastOne() {
        val first = subscribe()
        serve(batch("old-messages", 1, requestId = first, isLast = false))
        serve(batch("old-messages", 2, requestId = first))
        // the next subscribe's history: its first batch names it, the next one doesn't
        val second = subscribe()
        serve(batch("old-messages", 3, requestId = second, isLast = false))
        // This batch names no request but is last; the test expects it to finish the second
        // history, so m4 lands in history, not live.
        serve(batch("old-messages", 4, isLast = true))

        assertEquals(listOf("m1", "m2", "m3", "m4"), history)
    }

    @Test
    fun ackWithErrorReachesTheErrorCallback() {
        val requestId = subscribe()
        // Each error ack is expected to reach the callback of the request its id names: first the
        // subscribe, then the publish.
        serve(ServerEnvelope(ack = Ack(request_id = requestId, error = "not allowed")))
        client.publish("chat", "hi", null, false, emptyList()) { errors += it }
        serve(ServerEnvelope(ack = Ack(request_id = sent.last().publish!!.request_id, error = "too big")))

        assertEquals(listOf("not allowed", "too big"), errors)
    }

    @Test
    fun sequenceGapsAreReportedAsDrops() {
        subscribe()
        // Seq 1 then 4 leaves 2 and 3 missing, a drop of 4 - 1 - 1 = 2. The gap batch from 5 to 7
        // counts both ends, 7 - 5 + 1 = 3.
        serve(batch("messages", 1, 4))
        serve(ServerEnvelope(batch = ServerBatch(topic = "chat", batch_type = "gap", start_seq = 5, end_seq = 7)))

        assertEquals(listOf(2, 3), drops)
        assertEquals(listOf("m1", "m4"), live)
    }

    @Test
    fun reconnectResubscribesForNewMessagesOnly() {
        val requestId = subscribe()
        serve(batch("old-messages", 1, requestId = requestId))
        // Closing is expected to schedule a reconnect on the executor. runTimers runs it, making
        // the second connection, and onOpen there alone, with no welcome, is expected to resend
        // the subscribe.
        connections.last().onClosed()
        executor.runTimers()
        connections.last().onOpen()

        assertEquals(2, connections.size)
        val again = sent.last().subscribe!!
        // The same request id is reused with a history limit of 0, so the history already
        // delivered is not asked for again.
        assertEquals(listOf("chat", requestId, 0), listOf(again.topic, again.request_id, again.old_message_limit))
    }
}
