// Stand-in for io.github.crow_misia.mediasoup.MediasoupClient of the native mediasoup client for Android (an app
// brings the real one). Loads no native library.
package io.github.crow_misia.mediasoup;

import android.app.Application;

import io.github.crow_misia.webrtc.log.LogHandler;

public final class MediasoupClient {
    private MediasoupClient() {}

    public static void initialize(Application context, LogHandler logHandler) {}
}
