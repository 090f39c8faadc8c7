/*
 * A media device as VideoSDK.getDevices lists it: a label, its kind ("audio" or "video"), an id
 * and, for cameras, the facing mode (null for audio devices).
 */
package live.videosdk.rtc.android.mediaDevice;

public class DeviceInfo {
    private final String label;
    private final String kind;
    private final String deviceId;
    private final FacingMode facingMode;

    public DeviceInfo(String label, String kind, String deviceId, FacingMode facingMode) {
        this.label = label;
        this.kind = kind;
        this.deviceId = deviceId;
        this.facingMode = facingMode;
    }

    public String getLabel() {
        return label;
    }

    public String getKind() {
        return kind;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public FacingMode getFacingMode() {
        return facingMode;
    }
}
