package example;

import android.app.Application;

import live.videosdk.rtc.android.VideoSDK;

/** The example app: it initializes the SDK once, as an app does from its Application. */
public class ExampleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        VideoSDK.initialize(this);
    }
}
