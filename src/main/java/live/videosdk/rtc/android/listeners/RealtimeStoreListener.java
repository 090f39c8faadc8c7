/*
 * Reports a changed value as a string along with the participant who changed it.
 */
package live.videosdk.rtc.android.listeners;

import live.videosdk.rtc.android.Participant;

public interface RealtimeStoreListener {
    void onValueChanged(String value, Participant updatedBy);
}
