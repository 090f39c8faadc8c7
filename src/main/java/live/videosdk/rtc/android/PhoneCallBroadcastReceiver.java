/*
 * Receives broadcasts carrying a "state" extra and maps the values RINGING, OFFHOOK and IDLE to
 * the room client's external-call ringing, started and hangup handlers. It does nothing while no
 * room client exists, and ignores any other state value.
 */
package live.videosdk.rtc.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import live.videosdk.rtc.android.lib.tracing.ComponentCategory;
import live.videosdk.rtc.android.lib.tracing.SdkTracer;

public class PhoneCallBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // The "state" extra is read once for the trace and again into phoneState.
        SdkTracer.internal("onReceive: Called "+ intent.getStringExtra("state"), ComponentCategory.MEDIA);
        String phoneState = intent.getStringExtra("state");

        switch (phoneState) {

            case "RINGING":
                // Each case checks roomClient for null because the broadcast can arrive when no
                // room is active.
                if(Singleton.roomClient != null)
                    Singleton.roomClient.externalCallRinging();
                break;
            case "OFFHOOK":
                if(Singleton.roomClient != null)
                    Singleton.roomClient.externalCallStarted();
                break;
            case "IDLE":
                if(Singleton.roomClient != null)
                    Singleton.roomClient.externalCallHangup();
                break;
        }
    }
}
