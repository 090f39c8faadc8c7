/*
 * Tests the audio router under Robolectric. setUp builds a fake audio system with speaker and
 * earpiece as outputs, those two plus a wired headset as communication devices, and a proximity
 * sensor. It then starts the manager with a callback that records each selected device. Each test
 * then changes the fake world (a headset-plug broadcast, a new Bluetooth SCO output, a sensor
 * event) or calls selectDevice. It checks the manager's active device, the device the shadow
 * AudioManager routes communication to, and the last recorded selection.
 */
package live.videosdk.rtc.android.lib.audio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioRoutingManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    /**
     * Filled in call order by the start callback, so the last element is always the most recent
     * selection the manager reported.
     */
    private final List<AudioDevice> selections = new ArrayList<>();
    private Sensor proximity;
    private AudioRoutingManager manager;

    private static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    @Before
    public void setUp() {
        AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        AudioDeviceInfo earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
        // The headset is a communication device but not an output. The first test still expects it
        // missing from the choice until a plug broadcast, so both lists matter to the manager.
        shadowOf(audioManager).setOutputDevices(List.of(speaker, earpiece));
        shadowOf(audioManager).setAvailableCommunicationDevices(
                List.of(speaker, earpiece, device(AudioDeviceInfo.TYPE_WIRED_HEADSET)));
        // A maximum range of 5 lets the proximity test send 0, expected as near, and exactly 5,
        // expected as far.
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf(sensorManager).addSensor(proximity);

        manager = new AudioRoutingManager(app);
        // The callback keeps only the selected device; the active and available arguments are
        // ignored here.
        manager.start((active, selected, available) -> selections.add(selected));
    }

    /**
     * Reads what the manager last set as communication device; if nothing was set,
     * getCommunicationDevice gives null and getType throws.
     */
    private int routedType() {
        return audioManager.getCommunicationDevice().getType();
    }

    private void plug(int state) {
        // As ACTION_HEADSET_PLUG defines, state 1 means plugged and 0 means unplugged.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        // Robolectric queues broadcasts on the main looper, so without idle the receivers would
        // not run before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wiredHeadsetIsPickedWhenPluggedAndLeftWhenUnplugged() {
        // The speaker is expected first even though the earpiece is also an output.
        assertEquals(AudioDevice.SPEAKER_PHONE, manager.getActiveDevice());
        plug(1);
        assertEquals(AudioDevice.WIRED_HEADSET, manager.getActiveDevice());
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, routedType());
        assertEquals(AudioDevice.WIRED_HEADSET, selections.get(selections.size() - 1));
        plug(0);
        // After unplugging, the headset is expected to drop out of the list even though it is
        // still among the communication devices.
        assertEquals(List.of(AudioDevice.SPEAKER_PHONE, AudioDevice.EARPIECE), manager.getAvailableDevices());
        assertEquals(AudioDevice.SPEAKER_PHONE, manager.getActiveDevice());
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, routedType());
    }

    @Test
    public void followsTheCallersChoice() {
        manager.selectDevice(AudioDevice.EARPIECE);
        assertEquals(AudioDevice.EARPIECE, manager.getActiveDevice());
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, routedType());
        assertEquals(AudioDevice.EARPIECE, selections.get(selections.size() - 1));
    }

    @Test
    public void bluetoothDenialAndFailedRouteAreReportedAndFallBack() {
        List<String> heard = new ArrayList<>();
        manager.setOnBluetoothPermissionDeniedListener(() -> heard.add("denied"));
        manager.setOnAudioRouteFailedListener(failed -> heard.add("failed " + failed));
        AudioDeviceInfo bluetooth = device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        // Passing true fires the registered device callbacks, which run on the main looper during
        // the idle that follows.
        shadowOf(audioManager).addOutputDevice(bluetooth, true);
        shadowOf(Looper.getMainLooper()).idle();
        // BLUETOOTH_CONNECT is not granted yet, so the new SCO output is expected to give exactly
        // one denial and no route change.
        assertEquals(List.of("denied"), heard);
        assertEquals(AudioDevice.SPEAKER_PHONE, manager.getActiveDevice());

        // With the permission granted, the next failure can only come from routing, because no SCO
        // device was added to the communication list.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        manager.selectDevice(AudioDevice.BLUETOOTH); // not among the communication devices
        // The listener's argument is concatenated, so it must print as BLUETOOTH.
        assertEquals(List.of("denied", "failed BLUETOOTH"), heard);
        assertEquals(AudioDevice.SPEAKER_PHONE, manager.getActiveDevice());
        // The fallback to the speaker is expected to go through the start callback too, not only
        // the active device.
        assertEquals(AudioDevice.SPEAKER_PHONE, selections.get(selections.size() - 1));
    }

    @Test
    public void nearMovesTheSpeakerToTheEarpiece() {
        manager.setProximityEnabled(true);
        // A reading of 0 is below the maximum 5, so the sensor reports near; the manager was on
        // the speaker since setUp.
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(proximity, new float[]{0f}).build());
        assertEquals(AudioDevice.EARPIECE, manager.getActiveDevice());
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, routedType());
        // A reading equal to the maximum range is expected to count as far and bring the speaker
        // back.
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(proximity, new float[]{5f}).build());
        assertEquals(AudioDevice.SPEAKER_PHONE, manager.getActiveDevice());
    }
}
