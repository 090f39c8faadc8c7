/*
 * Runs ExampleActivity under Robolectric and waits up to 30 seconds for it to leave the meeting.
 * It first grants mic and camera permissions and registers one front camera. It then builds the
 * launch Intent from the system properties example.token, example.meetingId and example.signaling,
 * each with a default. The loop drains the main looper until the activity's left flag is set or
 * time runs out, and a timeout fails with the logged events.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * Plays the device for the example: runs ExampleActivity under Robolectric against a running
 * stand-in server (README: "Run the example"), until the meeting is left.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        // RoomClient checks these before making its own mic and camera tracks; without them
        // onError gets the access-denied codes and nothing is produced.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", front);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra("token", System.getProperty("example.token", "example-token"))
                .putExtra("meetingId", System.getProperty("example.meetingId", "example-meeting"))
                .putExtra("signalingBaseUrl", System.getProperty("example.signaling", "localhost:8443"));
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
        long end = System.currentTimeMillis() + 30000;
        while (!activity.left && System.currentTimeMillis() < end) {
            // Tasks queued on the main looper only run when it is idled, so callbacks posted there
            // need this on every round.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (!activity.left) throw new AssertionError("the example did not finish: " + activity.events);
    }
}
