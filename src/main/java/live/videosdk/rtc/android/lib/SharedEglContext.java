/*
 * Keeps one EglBase, created when the class loads, and hands out its context; getContext returns
 * null until getInstance has been called at least once.
 */
package live.videosdk.rtc.android.lib;

import org.webrtc.EglBase;

public class SharedEglContext {


    private static SharedEglContext sharedEglContext = null;
    private static final EglBase base = EglBase.create();
    private static EglBase.Context context;

    public static SharedEglContext getInstance() {
        if (sharedEglContext == null) {
            sharedEglContext = new SharedEglContext();
            context = base.getEglBaseContext();
        }
        return sharedEglContext;
    }

    public static EglBase.Context getContext() {
        return context;
    }
}
