/*
 * A translucent Activity that asks for the permissions Permissions.check found missing and tells
 * the pending handler what was granted or denied, then finishes.
 */
package live.videosdk.rtc.android.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;

public class PermissionsActivity extends Activity {
    static final String EXTRA_PERMISSIONS = "permissions";
    static final String EXTRA_RATIONALE = "rationale";
    /**
     * Marks this activity's own request, so onRequestPermissionsResult ignores results carrying
     * any other code.
     */
    private static final int REQUEST_CODE = 6739;

    private String[] permissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read on every creation, including a recreation, because report needs the list to check
        // the permissions again.
        permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        if (savedInstanceState != null) {
            return; // recreated while the request is showing: its result comes to this instance
        }
        String rationale = getIntent().getStringExtra(EXTRA_RATIONALE);
        boolean explain = false;
        for (String permission : permissions) {
            // explain ends up true if the system asks for a rationale for any one of the
            // permissions.
            explain |= shouldShowRequestPermissionRationale(permission);
        }
        // The dialog appears only when a rationale text was passed and some permission calls for
        // one. OK goes on to the request, while Cancel or dismissing reports at once, so the
        // still-missing permissions come back as denied.
        if (rationale != null && explain) {
            new AlertDialog.Builder(this)
                    .setMessage(rationale)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> requestPermissions(permissions, REQUEST_CODE))
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> report())
                    .setOnCancelListener(dialog -> report())
                    .show();
        } else {
            requestPermissions(permissions, REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] requested, int[] grantResults) {
        if (requestCode == REQUEST_CODE) {
            report();
        }
    }

    // An interrupted request gives empty results, so the permissions are checked again here.
    private void report() {
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        // The handler and context are taken and cleared before any callback, so a second report
        // finds null and stays silent.
        PermissionHandler handler = Permissions.pendingHandler;
        Context context = Permissions.pendingContext;
        Permissions.pendingHandler = null;
        Permissions.pendingContext = null;
        // The activity finishes before the handler runs, whichever way the outcome goes.
        finish();
        if (handler == null) {
            return;
        }
        // The outcome comes from the fresh check above, not from the grant results, so a
        // permission granted elsewhere in the meantime still counts as granted.
        if (denied.isEmpty()) {
            handler.onGranted();
        } else {
            handler.onDenied(context, denied);
        }
    }
}
