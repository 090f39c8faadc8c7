/*
 * The permission groups VideoSDK.checkPermissions turns into manifest permission names.
 */
package live.videosdk.rtc.android.permission;

public enum Permission {
    audio,
    video,
    bluetooth
}
