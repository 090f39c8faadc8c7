// Stand-in for io.github.crow_misia.webrtc.log.LogHandler of the mediasoup client for Android (an app brings the
// real one).
package io.github.crow_misia.webrtc.log;

@FunctionalInterface
public interface LogHandler {
    void log(int priority, String tag, Throwable t, String message, Object... args);
}
