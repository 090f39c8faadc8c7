/*
 * An audio device; its deviceId is the name of a lib.audio.AudioDevice constant.
 */
package live.videosdk.rtc.android.mediaDevice;

public class AudioDeviceInfo extends DeviceInfo {
    public AudioDeviceInfo(String label, String deviceId) {
        super(label, "audio", deviceId, null);
    }
}
