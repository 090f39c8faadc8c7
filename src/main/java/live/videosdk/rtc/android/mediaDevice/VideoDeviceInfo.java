/*
 * A camera; its deviceId is the camera enumerator's device name.
 */
package live.videosdk.rtc.android.mediaDevice;

public class VideoDeviceInfo extends DeviceInfo {
    public VideoDeviceInfo(String label, String deviceId, FacingMode facingMode) {
        super(label, "video", deviceId, facingMode);
    }
}
