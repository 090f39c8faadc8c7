/*
 * Which way a camera faces; DeviceInfo keeps it for cameras and null for audio.
 */
package live.videosdk.rtc.android.mediaDevice;

public enum FacingMode {
    front,
    back
}
