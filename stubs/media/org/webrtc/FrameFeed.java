// Part of the stand-in for the native WebRTC for Android library (no counterpart there): makes small synthetic
// I420 frames on a background thread for the stand-in capturers and remote tracks.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

final class FrameFeed {
    private static final ScheduledExecutorService TICKS = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "stand-in-frames");
        thread.setDaemon(true);
        return thread;
    });

    private final Consumer<VideoFrame> out;
    private ScheduledFuture<?> task;
    private int count;

    FrameFeed(Consumer<VideoFrame> out) { this.out = out; }

    /** Frames are capped to 64x48, at most 15 per second. */
    synchronized void start(int width, int height, int fps) {
        if (task != null) return;
        int w = Math.max(2, Math.min(width, 64)), h = Math.max(2, Math.min(height, 48));
        long periodMs = 1000L / Math.max(1, Math.min(fps, 15));
        task = TICKS.scheduleAtFixedRate(() -> tick(w, h), 0, periodMs, TimeUnit.MILLISECONDS);
    }

    /** Returns whether it was running; once it returns no frame is being delivered. */
    synchronized boolean stop() {
        if (task == null) return false;
        task.cancel(false);
        task = null;
        return true;
    }

    private synchronized void tick(int w, int h) {
        if (task != null) out.accept(new VideoFrame(frame(w, h, count++), 0, System.nanoTime()));
    }

    /** A horizontal grey ramp that moves with n. */
    private static JavaI420Buffer frame(int w, int h, int n) {
        JavaI420Buffer buffer = JavaI420Buffer.allocate(w, h);
        ByteBuffer y = buffer.getDataY();
        for (int row = 0; row < h; row++)
            for (int col = 0; col < w; col++) y.put(row * w + col, (byte) (col * 255 / w + n));
        ByteBuffer u = buffer.getDataU(), v = buffer.getDataV();
        while (u.hasRemaining()) u.put((byte) 128);
        while (v.hasRemaining()) v.put((byte) 128);
        return buffer;
    }
}
