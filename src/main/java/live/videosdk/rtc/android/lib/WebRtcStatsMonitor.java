/*
 * Polls the stats of a send transport and a receive transport on one background thread and turns
 * them into edge-triggered events for registered room listeners. start() records both transports
 * and schedules two fixed-delay tasks on the same single-thread executor, so the send and receive
 * passes never run at once. The send pass parses outbound-rtp and remote-inbound-rtp reports into
 * bandwidth, CPU and RTT-based congestion flags. The receive pass matches inbound-rtp reports to
 * video consumers by track id and tracks zero-bitrate and freezeCount changes per track. Each
 * state change is posted to the main looper; stop() cancels polling and clears every map and flag
 * so a later start() begins from scratch.
 */
package live.videosdk.rtc.android.lib;

import android.os.Handler;
import android.os.Looper;

import io.github.crow_misia.mediasoup.Consumer;
import io.github.crow_misia.mediasoup.RecvTransport;
import io.github.crow_misia.mediasoup.SendTransport;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import live.videosdk.rtc.android.Singleton;
import live.videosdk.rtc.android.lib.tracing.ComponentCategory;
import live.videosdk.rtc.android.lib.tracing.SdkTracer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Polls WebRTC stats on a background thread every 2 seconds to detect
 * network quality degradation (congestion, bandwidth/CPU limitation)
 * and stream health issues (stuck, freeze).
 *
 * Architecture:
 *   - Send-side: SendTransport.getStats() → detect quality
 *     limitations (CPU, bandwidth, congestion).
 *   - Recv-side: RecvTransport.getStats() → detect stuck/freeze
 *     per video consumer.
 */
class WebRtcStatsMonitor {

  /**
   * Each interval is used both as the initial delay and as the gap between runs, so the first poll
   * happens 2 s after start() and each later one 2 s after the previous run finishes.
   */
  private static final long   SEND_POLL_INTERVAL_MS = 2000;
  private static final long   RECV_POLL_INTERVAL_MS = 2000;

  // Stuck threshold
  private static final long   STUCK_THRESHOLD_MS = 5000; // 5 seconds

  // Freeze resolve threshold
  private static final long   FREEZE_RESOLVE_THRESHOLD_MS = 5000; // 5 seconds

  // Congestion EWMA alpha
  private static final double EWMA_ALPHA = 0.1;

  // Congestion detection threshold
  private static final double CONGESTION_DETECT_THRESHOLD_MS  = 50.0;
  // Congestion resolve threshold
  private static final double CONGESTION_RESOLVE_THRESHOLD_MS = 30.0;

  // ── Threading ──
  private final Handler            mainHandler = new Handler(Looper.getMainLooper());
  /**
   * A fresh executor is created on each successful start() and set back to null by stop(); the two
   * futures belong to it.
   */
  private ScheduledExecutorService executor;
  private ScheduledFuture<?>       sendStatsFuture;
  private ScheduledFuture<?>       recvStatsFuture;
  /**
   * Guards start() and stop(), and reads true from the moment start() wins the compare-and-set
   * until stop() finishes clearing state.
   */
  private final AtomicBoolean      running     = new AtomicBoolean(false);

  // ── Transports ──
  private volatile SendTransport sendTransport;
  /**
   * Both transport fields are volatile because the update methods run on the caller's thread while
   * the poll tasks read them on the scheduler thread.
   */
  private volatile RecvTransport recvTransport;

  // ── Consumer map (shared reference, read-only access) ──
  private final Map<String, RoomMessageHandler.ConsumerHolder> consumers;

  // ── Send-side mutable state ──
  private final Map<String, Map<String, Double>> remoteInbTraces = new ConcurrentHashMap<>();
  /**
   * Keyed by stats report id; remoteInbTraces keeps the previous cumulative RTT total and
   * measurement count, stored as doubles, so the next cycle can take a delta.
   */
  private final Map<String, Map<String, String>> outbTraces      = new ConcurrentHashMap<>();

  // ── Congestion detection (send-side) ──
  private volatile Double  ewmaRttInMs;
  /**
   * These flags make every detector edge-triggered: an event fires only when a flag flips, so a
   * condition that persists across cycles produces one DETECTED and later one RESOLVED.
   */
  private volatile boolean congested;
  private volatile boolean bandwidthLimited;
  private volatile boolean cpuLimited;

  // ── Stream health state (recv-side) ──
  private final Map<String, Long>    stuckTraces         = new ConcurrentHashMap<>();
  /**
   * Per track id: freezeTraces holds the last seen freezeCount, freezeTimestamps the wall time of
   * the last increase, and freezeResolved the tracks that already fired RESOLVED since that
   * increase.
   */
  private final Map<String, Long>    freezeTraces        = new ConcurrentHashMap<>();
  private final Map<String, Long>    freezeTimestamps     = new ConcurrentHashMap<>();
  private final Set<String>          freezeResolved      = ConcurrentHashMap.newKeySet();
  /**
   * Last bytesReceived and report timestamp per track id, the baseline for the next poll's
   * bitrate.
   */
  private final Map<String, Long>    previousBytes       = new ConcurrentHashMap<>();
  private final Map<String, Long>    previousTimestamp   = new ConcurrentHashMap<>();

  /**
   * The map is kept by reference, not copied, so consumers added or removed by the owner are seen
   * on the next receive poll.
   */
  WebRtcStatsMonitor(Map<String, RoomMessageHandler.ConsumerHolder> consumers) {
    this.consumers = consumers;
  }

  // ═══════════════════════════════════════════════════════════════════════
  // Lifecycle
  // ═══════════════════════════════════════════════════════════════════════

  /**
   * Start polling both send and recv transports at 2000ms intervals.
   */
  void start(SendTransport sendTransport, RecvTransport recvTransport) {
    // A second call while running is a no-op and its transport arguments are ignored; use the
    // update methods to swap transports instead.
    if (!running.compareAndSet(false, true)) {
      return; // Already running
    }

    this.sendTransport = sendTransport;
    this.recvTransport = recvTransport;

    // Single scheduler thread for both polling tasks.
    executor = Executors.newSingleThreadScheduledExecutor(r -> {
      // A daemon thread does not keep the process alive if stop() is never called.
      Thread t = new Thread(r, "WebRTC-Stats-Monitor");
      t.setDaemon(true);
      return t;
    });

    // Fixed delay rather than fixed rate means a slow getStats() pushes the next run back instead
    // of queuing runs behind it.
    sendStatsFuture = executor.scheduleWithFixedDelay(
            this::processSendStats,
            SEND_POLL_INTERVAL_MS, SEND_POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);

    recvStatsFuture = executor.scheduleWithFixedDelay(
            this::processRecvStats,
            RECV_POLL_INTERVAL_MS, RECV_POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);

    SdkTracer.internal(
        "Stats monitor started (send=" + SEND_POLL_INTERVAL_MS + "ms, recv=" + RECV_POLL_INTERVAL_MS + "ms)",
        ComponentCategory.MEDIA);
  }

  /**
   * Stop both polling tasks and clean up.
   */
  void stop() {
    if (!running.get()) {
      return;
    }

    // cancel(false) lets a poll already in progress finish; the shutdownNow() that follows is what
    // interrupts the thread.
    if (sendStatsFuture != null) {
      sendStatsFuture.cancel(false);
      sendStatsFuture = null;
    }
    if (recvStatsFuture != null) {
      recvStatsFuture.cancel(false);
      recvStatsFuture = null;
    }

    if (executor != null) {
      executor.shutdownNow();
      try {
        // Waits at most one second for a running poll, then goes on to clear state whether or not
        // the thread has ended.
        if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
          SdkTracer.warn("Stats monitor executor did not terminate in time", ComponentCategory.MEDIA);
        }
      } catch (InterruptedException e) {
        // Restores the interrupt flag so the caller can still see that it was interrupted.
        Thread.currentThread().interrupt();
      }
      executor = null;
    }

    // Clear all state
    resetState();
    // Cleared last, so start() cannot begin a new session until the old state has been reset.
    running.set(false);

    SdkTracer.info("Stats monitor stopped", ComponentCategory.MEDIA);
  }

  boolean isRunning() {
    return running.get();
  }

  // ═══════════════════════════════════════════════════════════════════════
  // Transport Updates
  // ═══════════════════════════════════════════════════════════════════════

  /**
   * Update the send transport reference (e.g., after re-creation).
   */
  void updateSendTransport(SendTransport transport) {
    // The next send poll picks this up; the delta state in remoteInbTraces and the flags are kept,
    // not reset.
    this.sendTransport = transport;
  }

  /**
   * Update the recv transport reference.
   */
  void updateRecvTransport(RecvTransport transport) {
    this.recvTransport = transport;
  }

  // ═══════════════════════════════════════════════════════════════════════
  // SEND-SIDE: Quality + Congestion Detection
  // ═══════════════════════════════════════════════════════════════════════

  /**
   * Send-side stats loop: get stats from SendTransport, parse outbound-rtp
   * stats per producer, detect quality limitations and congestion.
   */
  private void processSendStats() {
    // Reading the volatile field once into a local keeps the whole pass on one transport even if
    // an update happens mid-poll.
    SendTransport transport = this.sendTransport;
    if (transport == null) {
      return;
    }

    try {
      if (transport.getClosed()) {
        return;
      }

      String stats = transport.getStats();
      if (stats == null || stats.isEmpty()) {
        return;
      }

      // getStats() returns a JSON array of report objects; malformed JSON throws and lands in the
      // catch below.
      JSONArray reports = new JSONArray(stats);

      // Per-cycle tracking
      Map<String, String> currentOutbReasons = new HashMap<>();
      Map<String, Double> currentRttValues   = new HashMap<>();

      // ── Parse all stats in one pass ──
      for (int i = 0; i < reports.length(); i++) {
        JSONObject report = reports.getJSONObject(i);
        String type = report.optString("type", "");
        String id   = report.optString("id", "");

        if ("outbound-rtp".equals(type)) {
          // An outbound-rtp report without a reason counts as "none", so it never triggers a
          // limitation.
          String reason = report.optString("qualityLimitationReason", "none");
          currentOutbReasons.put(id, reason);

        } else if ("remote-inbound-rtp".equals(type)) {
          double totalRtt  = report.optDouble("totalRoundTripTime", 0.0);
          long   measurements = report.optLong("roundTripTimeMeasurements", 0L);

          // Delta-based RTT
          Map<String, Double> prev = remoteInbTraces.get(id);
          // On the first sighting of a report id, or while measurements is 0, only the snapshot is
          // stored and no RTT sample is produced for this cycle.
          if (prev != null && measurements > 0) {
            double prevTotalRtt      = prev.getOrDefault("totalRoundTripTime", 0.0);
            long   prevMeasurements  = prev.getOrDefault("roundTripTimeMeasurements", 0.0).longValue();
            // Cumulative counters: if the count did not grow since the last poll, no new sample is
            // taken, which avoids dividing by zero.
            long   deltaMeasurements = measurements - prevMeasurements;

            if (deltaMeasurements > 0) {
              double deltaRtt = totalRtt - prevTotalRtt;
              // Example: previous total 1.2 s over 10 measurements, now 1.5 s over 13, gives 0.3 /
              // 3 * 1000 = 100 ms average RTT for this interval.
              double avgRttMs = (deltaRtt / deltaMeasurements) * 1000.0;
              currentRttValues.put(id, avgRttMs);
            }
          }

          // Update previous trace
          Map<String, Double> snapshot = new HashMap<>();
          snapshot.put("totalRoundTripTime", totalRtt);
          snapshot.put("roundTripTimeMeasurements", (double) measurements);
          remoteInbTraces.put(id, snapshot);
        }
      }

      // ── Update traces ──
      for (Map.Entry<String, String> entry : currentOutbReasons.entrySet()) {
        // The map value is replaced each cycle, so it always holds the latest reason for each
        // outbound id.
        outbTraces.computeIfAbsent(entry.getKey(), k -> new HashMap<>())
                .put("qualityLimitationReason", entry.getValue());
      }

      // ── Calculate average RTT + congestion detection ──
      if (!currentRttValues.isEmpty()) {
        double sum = 0;
        for (double v : currentRttValues.values()) {
          sum += v;
        }
        double avgRtt = sum / currentRttValues.size();

        // EWMA update
        if (ewmaRttInMs == null) {
          // The first sample seeds the average directly, so congestion cannot be detected on that
          // cycle because its delta is zero.
          ewmaRttInMs = avgRtt;
        } else {
          // Example with alpha 0.1: EWMA 100 ms and a new average of 160 ms give 0.1*160 + 0.9*100
          // = 106 ms.
          ewmaRttInMs = EWMA_ALPHA * avgRtt + (1.0 - EWMA_ALPHA) * ewmaRttInMs;
        }

        // Bandwidth is evaluated before congestion so detectCongestion sees this cycle's
        // bandwidthLimited flag.
        detectBandwidthLimitation(currentOutbReasons);
        detectCpuLimitation(currentOutbReasons);
        detectCongestion(avgRtt);
      } else {
        // Without any new RTT sample the congestion flag is left as it was and cannot fire or
        // resolve this cycle.
        detectBandwidthLimitation(currentOutbReasons);
        detectCpuLimitation(currentOutbReasons);
      }

    } catch (Exception e) {
      // Catching here keeps the scheduled task alive, because a task that throws gets no further
      // fixed-delay runs.
      SdkTracer.internal("Send stats error: " + e.getMessage(), ComponentCategory.MEDIA);
    }
  }

  // ── Quality Limitation Detection ──

  /**
   * Detect bandwidth-limited (any outbound-rtp reports "bandwidth").
   */
  private void detectBandwidthLimitation(Map<String, String> reasons) {
    // An empty map, such as a cycle with no outbound-rtp reports, counts as not limited and
    // resolves an active limitation.
    boolean anyBandwidthLimited = reasons.containsValue("bandwidth");

    if (anyBandwidthLimited && !bandwidthLimited) {
      bandwidthLimited = true;
      SdkTracer.warn("Quality: BANDWIDTH LIMITED", ComponentCategory.MEDIA);
      fireQualityLimitation(QualityLimitationType.BANDWIDTH, QualityLimitationState.DETECTED);
    } else if (!anyBandwidthLimited && bandwidthLimited) {
      bandwidthLimited = false;
      SdkTracer.info("Quality: BANDWIDTH RESOLVED", ComponentCategory.MEDIA);
      fireQualityLimitation(QualityLimitationType.BANDWIDTH, QualityLimitationState.RESOLVED);
    }
  }

  /**
   * Detect CPU-limited (any outbound-rtp reports "cpu").
   */
  private void detectCpuLimitation(Map<String, String> reasons) {
    boolean anyCpuLimited = reasons.containsValue("cpu");

    if (anyCpuLimited && !cpuLimited) {
      cpuLimited = true;
      SdkTracer.warn("Quality: CPU LIMITED", ComponentCategory.MEDIA);
      fireQualityLimitation(QualityLimitationType.CPU, QualityLimitationState.DETECTED);
    } else if (!anyCpuLimited && cpuLimited) {
      cpuLimited = false;
      SdkTracer.info("Quality: CPU RESOLVED", ComponentCategory.MEDIA);
      fireQualityLimitation(QualityLimitationType.CPU, QualityLimitationState.RESOLVED);
    }
  }

  /**
   * Detect congestion by EWMA-based RTT spike detection.
   * Requires bandwidth limitation to be active as a precondition.
   */
  private void detectCongestion(double avgRtt) {
    if (ewmaRttInMs == null) return;

    // The EWMA was already updated with this avgRtt, so the delta is measured against the blended
    // value: EWMA 100 and avg 160 give 160 - 106 = 54 ms, above the 50 ms detect threshold.
    double rttDelta = avgRtt - ewmaRttInMs;

    // Detection needs bandwidth limitation as well, but once congested the state resolves on RTT
    // alone; the gap between 50 ms and 30 ms keeps it from toggling on small swings.
    if (bandwidthLimited && rttDelta > CONGESTION_DETECT_THRESHOLD_MS && !congested) {
      congested = true;
      SdkTracer.warn(
          "Quality: CONGESTION DETECTED (ewma=" + String.format("%.1f", ewmaRttInMs) +
          "ms, avg=" + String.format("%.1f", avgRtt) + "ms)",
          ComponentCategory.MEDIA);
      fireQualityLimitation(QualityLimitationType.CONGESTION, QualityLimitationState.DETECTED);
    } else if (congested && rttDelta < CONGESTION_RESOLVE_THRESHOLD_MS) {
      congested = false;
      SdkTracer.info(
          "Quality: CONGESTION RESOLVED (ewma=" + String.format("%.1f", ewmaRttInMs) +
          "ms, avg=" + String.format("%.1f", avgRtt) + "ms)",
          ComponentCategory.MEDIA);
      fireQualityLimitation(QualityLimitationType.CONGESTION, QualityLimitationState.RESOLVED);
    }
  }

  // ═══════════════════════════════════════════════════════════════════════
  // RECV-SIDE: Stream Health Detection
  // ═══════════════════════════════════════════════════════════════════════

  /**
   * Recv-side stats loop: get stats from RecvTransport, parse inbound-rtp
   * stats per consumer, compute inbound bitrate and detect stuck/freeze streams.
   */
  private void processRecvStats() {
    RecvTransport transport = this.recvTransport;
    if (transport == null) {
      return;
    }

    try {
      if (transport.getClosed()) {
        return;
      }

      String stats = transport.getStats();
      if (stats == null || stats.isEmpty()) {
        return;
      }

      JSONArray reports = new JSONArray(stats);
      // Wall-clock time drives the stuck and freeze durations, while the bitrate uses the report's
      // own timestamp and falls back to this value only if that field is absent.
      long now = System.currentTimeMillis();

      // Extract inbound-rtp stats keyed by trackIdentifier
      Map<String, JSONObject> inboundReports = new HashMap<>();
      for (int i = 0; i < reports.length(); i++) {
        JSONObject report = reports.getJSONObject(i);
        String type = report.optString("type", "");
        if ("inbound-rtp".equals(type)) {
          // Reports without a track identifier cannot be matched to a consumer and are dropped; if
          // two reports share an id, the later one wins.
          String trackId = report.optString("trackIdentifier", "");
          if (!trackId.isEmpty()) {
            inboundReports.put(trackId, report);
          }
        }
      }

      // Check each consumer
      for (Map.Entry<String, RoomMessageHandler.ConsumerHolder> entry : consumers.entrySet()) {
        RoomMessageHandler.ConsumerHolder holder = entry.getValue();
        Consumer consumer = holder.mConsumer;

        // Skip audio — only video streams for stuck/freeze detection
        if ("audio".equals(consumer.getKind())) continue;

        String trackId;
        try {
          // getTrack() can throw once the consumer is closed; such consumers are skipped for this
          // poll.
          trackId = consumer.getTrack().id();
        } catch (Exception e) {
          continue; // Track already disposed
        }
        if (trackId == null) continue;

        // Find matching inbound-rtp stat by trackIdentifier
        JSONObject report = inboundReports.get(trackId);
        if (report == null) continue;

        String peerId = holder.peerId;
        long bytesReceived = report.optLong("bytesReceived", 0L);
        long timestamp     = report.optLong("timestamp", now);

        // Get previous values
        Long prevBytes = previousBytes.get(trackId);
        Long prevTs    = previousTimestamp.get(trackId);

        // Update state
        previousBytes.put(trackId, bytesReceived);
        previousTimestamp.put(trackId, timestamp);

        // Need previous values to calculate bitrate
        if (prevBytes != null && prevTs != null) {
          long byteDiff = bytesReceived - prevBytes;
          double timeDiffSeconds = (timestamp - prevTs) / 1000.0;

          // A timestamp that did not advance skips both stuck and freeze handling for this track,
          // and freezeTraces is not updated this cycle.
          if (timeDiffSeconds <= 0) continue;

          // kbps = bytesDiff * 8 / time / 1000
          double bitrateKbps = (byteDiff * 8.0 / timeDiffSeconds) / 1000.0;

          // Only an exact zero counts; a negative difference from a counter reset gives a negative
          // rate and clears the stuck timer.
          if (bitrateKbps == 0) {
            // Stuck detection
            if (!stuckTraces.containsKey(trackId)) {
              // The first zero-rate poll only starts the timer, so with 2 s polls the warning
              // first fires when a later zero-rate poll finds more than 5 s elapsed, about the
              // fourth zero-rate poll in a row.
              stuckTraces.put(trackId, now);
            } else {
              long stuckSince = stuckTraces.get(trackId);
              long duration = now - stuckSince;
              if (duration > STUCK_THRESHOLD_MS) {
                SdkTracer.warn(
                    "Stream: STUCK (peerId=" + peerId + ", track=" + trackId +
                    ", duration=" + duration + "ms)",
                    ComponentCategory.MEDIA);
                fireStreamStateChanged(StreamState.STUCK, peerId, trackId);
                // Restarting the timer makes a stream that stays stuck warn again each time more
                // than another 5 s have passed, rather than every poll.
                stuckTraces.put(trackId, now); // Reset for repeated warnings
              }
            }
          } else {
            // Any nonzero rate clears the timer, so the 5 s count starts over on the next zero.
            stuckTraces.remove(trackId);
          }

          // Freeze detection via freezeCount
          long freezeCount = report.optLong("freezeCount", 0L);

          Long prevFreezeCount = freezeTraces.get(trackId);

          // The first freezeCount seen for a track is only stored as a baseline; each later
          // increase fires FREEZE_DETECTED and reopens the resolve check.
          if (prevFreezeCount != null && freezeCount > prevFreezeCount) {
            freezeTimestamps.put(trackId, now);
            freezeResolved.remove(trackId);
            SdkTracer.warn(
                "Stream: FREEZE_DETECTED (peerId=" + peerId + ", freezeCount=" + freezeCount + ")",
                ComponentCategory.MEDIA);
            fireStreamStateChanged(StreamState.FREEZE_DETECTED, peerId, trackId);
          } else if (prevFreezeCount != null && freezeCount == prevFreezeCount && freezeCount > 0) {
            Long freezeTs = freezeTimestamps.get(trackId);
            if (freezeTs != null && !freezeResolved.contains(trackId)) {
              if (now - freezeTs > FREEZE_RESOLVE_THRESHOLD_MS) {
                freezeResolved.add(trackId);
                SdkTracer.info(
                    "Stream: FREEZE_RESOLVED (peerId=" + peerId + ")",
                    ComponentCategory.MEDIA);
                fireStreamStateChanged(StreamState.FREEZE_RESOLVED, peerId, trackId);
              }
            }
          }

          freezeTraces.put(trackId, freezeCount);
        }
      }

    } catch (Exception e) {
      SdkTracer.internal("Recv stats error: " + e.getMessage(), ComponentCategory.MEDIA);
    }
  }

  // ═══════════════════════════════════════════════════════════════════════
  // Internal: Fire Events to Main Thread
  // ═══════════════════════════════════════════════════════════════════════

  private void fireQualityLimitation(QualityLimitationType type, QualityLimitationState state) {
    // Events are posted to the main looper, so listeners always run on the main thread and in the
    // order they were fired.
    mainHandler.post(() -> {
      for (RoomEventListener listener : Singleton.getListeners()) {
        listener.onQualityLimitation(type, state);
      }
    });
  }

  private void fireStreamStateChanged(StreamState state, String peerId, String trackId) {
    mainHandler.post(() -> {
      for (RoomEventListener listener : Singleton.getListeners()) {
        listener.onStreamStateChanged(state, peerId, trackId);
      }
    });
  }

  // ═══════════════════════════════════════════════════════════════════════
  // Cleanup
  // ═══════════════════════════════════════════════════════════════════════

  /**
   * Clear all internal state (called on stop).
   */
  private void resetState() {
    // Send-side
    remoteInbTraces.clear();
    outbTraces.clear();
    // With the EWMA set back to null, the next session seeds it afresh from its first RTT sample.
    ewmaRttInMs = null;
    congested = false;
    bandwidthLimited = false;
    cpuLimited = false;

    // Recv-side
    stuckTraces.clear();
    freezeTraces.clear();
    freezeTimestamps.clear();
    freezeResolved.clear();
    previousBytes.clear();
    previousTimestamp.clear();

    // Clear transport references
    sendTransport = null;
    recvTransport = null;
  }
}
