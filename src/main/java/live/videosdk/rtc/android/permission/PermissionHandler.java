/*
 * Hears the outcome of Permissions.check: onGranted when every permission is held, otherwise
 * onDenied with the permissions still missing.
 */
package live.videosdk.rtc.android.permission;

import android.content.Context;

import java.util.ArrayList;

public abstract class PermissionHandler {
    public abstract void onGranted();

    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
    }
}
