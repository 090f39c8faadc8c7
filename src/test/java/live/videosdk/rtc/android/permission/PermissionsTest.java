/*
 * Tests the permission check flow. When every wanted permission is held, Permissions.check is
 * expected to call onGranted at once; otherwise it starts PermissionsActivity for the missing
 * ones, whose result reaches onDenied. The handler records each callback as a string, so tests
 * compare the order and arguments of the callbacks.
 */
package live.videosdk.rtc.android.permission;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String[] wanted = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
    private final List<String> heard = new ArrayList<>();
    /**
     * Each callback appends one entry; a denial prints its list through ArrayList.toString, as in
     * "[...]".
     */
    private final PermissionHandler handler = new PermissionHandler() {
        @Override
        public void onGranted() {
            heard.add("granted");
        }

        @Override
        public void onDenied(Context context, ArrayList<String> deniedPermissions) {
            heard.add("denied " + deniedPermissions);
        }
    };

    @Test
    public void allHeldGrantsAtOnce() {
        // No activity may start when nothing is missing, which the null next started activity
        // confirms.
        shadowOf(app).grantPermissions(wanted);
        Permissions.check(app, wanted, null, null, handler);
        assertEquals(List.of("granted"), heard);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void missingOnesAreAskedAndDenialReported() {
        // Only audio is held, so the camera is the one missing permission; no callback is expected
        // until the activity returns a result.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Permissions.check(app, wanted, null, null, handler);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(List.of(), heard);

        // setup() takes the activity through create, start and resume, where the permission
        // request is expected to be made.
        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class, intent).setup().get();
        var request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.CAMERA), List.of(request.requestedPermissions));
        // The result is delivered by hand, since Robolectric shows no permission dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        // The activity is expected to pass on the denial and then finish itself.
        assertEquals(List.of("denied [" + Manifest.permission.CAMERA + "]"), heard);
        assertEquals(true, activity.isFinishing());
    }
}
