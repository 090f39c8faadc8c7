/*
 * update() rebuilds availableDevices, resets the selection to its first entry, then calls route();
 * start(), the platform device callback and the wired-headset watcher all call update().
 * selectDevice, setProximityEnabled and proximity changes call route() alone. route() turns the
 * selection into one target, tries it and then the other available devices, and reports the
 * outcome to the listener. start, update, route, selectDevice and setProximityEnabled are
 * synchronized on this instance, and until start() runs the lists hold only the speaker.
 */
package live.videosdk.rtc.android.lib.audio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Lists the audio outputs the AudioManager reports, selects one (the caller's choice, or the
 * first in [ORDER] whenever a device comes or goes) and routes audio to it. While the proximity
 * sensor reports near, audio selected for the speaker goes to the earpiece.
 */
class AudioRoutingManager(context: Context) {

    /**
     * route() always passes a one-element activeDevices list holding the device it settled on.
     */
    fun interface AudioDeviceListener {
        fun onAudioDeviceChanged(
            activeDevices: List<AudioDevice>,
            selectedDevice: AudioDevice,
            availableDevices: List<AudioDevice>
        )
    }

    /**
     * Called for each failed routing attempt, so one route() can call it several times while it
     * tries fallbacks.
     */
    fun interface OnAudioRouteFailedListener {
        fun onAudioRouteFailed(failedDevice: AudioDevice)
    }

    /**
     * Called each time Bluetooth is tried on Android 12 or later without BLUETOOTH_CONNECT. That
     * attempt counts as failed without calling the route-failed listener.
     */
    fun interface OnBluetoothPermissionDeniedListener {
        fun onBluetoothPermissionDenied()
    }

    companion object {
        private const val TAG = "VSDK_Audio:Routing"

        /** Media mode for playback: the AudioManager's normal mode. */
        const val MEDIA_MODE_STREAMING = AudioManager.MODE_NORMAL

        /** Media mode for a call: the AudioManager's communication mode. */
        const val MEDIA_MODE_TALKING = AudioManager.MODE_IN_COMMUNICATION

        /**
         * This is the priority order and also the order of availableDevices. Example: with
         * Bluetooth, speaker and earpiece present, availableDevices is BLUETOOTH, SPEAKER_PHONE,
         * EARPIECE, and BLUETOOTH is selected.
         */
        private val ORDER = listOf(
            AudioDevice.BLUETOOTH,
            AudioDevice.WIRED_HEADSET,
            AudioDevice.SPEAKER_PHONE,
            AudioDevice.EARPIECE
        )

        /**
         * Types not listed here map to null and are dropped from the device list.
         */
        private fun toAudioDevice(type: Int): AudioDevice? = when (type) {
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> AudioDevice.SPEAKER_PHONE
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> AudioDevice.EARPIECE
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_USB_DEVICE,
            AudioDeviceInfo.TYPE_USB_HEADSET -> AudioDevice.WIRED_HEADSET
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLE_HEADSET -> AudioDevice.BLUETOOTH
            else -> null
        }
    }

    private val context = context.applicationContext
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private val wiredHeadsetManager = WiredHeadsetManager(context, object : WiredHeadsetManager.Observer {
        override fun onWiredHeadsetChanged(isConnected: Boolean) = update()
    })

    private val proximityManager = ProximityManager(context, object : ProximityManager.Observer {
        override fun onProximityChanged(isNear: Boolean) = route()
    })

    /**
     * Registered with a main-looper handler in start(), so added or removed devices reach update()
     * on the main thread.
     */
    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = update()
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = update()
    }

    private var listener: AudioDeviceListener? = null
    private var routeFailedListener: OnAudioRouteFailedListener? = null
    private var bluetoothDeniedListener: OnBluetoothPermissionDeniedListener? = null

    private var availableDevices = listOf(AudioDevice.SPEAKER_PHONE)
    private var selectedDevice = AudioDevice.SPEAKER_PHONE
    private var activeDevice = AudioDevice.SPEAKER_PHONE

    fun setOnAudioRouteFailedListener(listener: OnAudioRouteFailedListener?) {
        routeFailedListener = listener
    }

    fun setOnBluetoothPermissionDeniedListener(listener: OnBluetoothPermissionDeniedListener?) {
        bluetoothDeniedListener = listener
    }

    /** Starts watching the devices, selects and routes one and tells [listener] of every change. */
    @Synchronized
    fun start(listener: AudioDeviceListener) {
        this.listener = listener
        wiredHeadsetManager.start()
        audioManager.registerAudioDeviceCallback(deviceCallback, Handler(Looper.getMainLooper()))
        update()
    }

    fun getAvailableDevices(): List<AudioDevice> = availableDevices

    /** The device audio is routed to now; it differs from the selected one while near or after a failed route. */
    fun getActiveDevice(): AudioDevice = activeDevice

    @Synchronized
    fun selectDevice(device: AudioDevice) {
        Log.d(TAG, "Selecting $device")
        // The choice lasts until the next update(), which any device callback or headset change
        // triggers and which replaces it with the first entry of ORDER.
        selectedDevice = device
        route()
    }

    @Synchronized
    fun setProximityEnabled(enabled: Boolean) {
        if (enabled) proximityManager.start() else proximityManager.stop()
        // Routes again at once, so turning proximity off while near moves audio from the earpiece
        // back to the speaker.
        route()
    }

    /** Sets the AudioManager's mode: [MEDIA_MODE_STREAMING] or [MEDIA_MODE_TALKING]. */
    fun setMediaMode(mode: Int) {
        audioManager.mode = mode
    }

    // A device came or went: list them again and select by ORDER.
    @Synchronized
    private fun update() {
        // The set merges types that map to the same device, such as wired headphones and a USB
        // headset.
        val found = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .mapNotNull { toAudioDevice(it.type) }.toMutableSet()
        if (wiredHeadsetManager.isConnected) found.add(AudioDevice.WIRED_HEADSET)
        // The speaker is always added, so availableDevices is never empty and first() below cannot
        // throw.
        found.add(AudioDevice.SPEAKER_PHONE)
        availableDevices = ORDER.filter { it in found }
        selectedDevice = availableDevices.first()
        route()
    }

    @Synchronized
    private fun route() {
        // Example: with the speaker selected, the sensor near and an earpiece present, this gives
        // EARPIECE. A device without an earpiece stays on the speaker.
        val wanted = if (selectedDevice == AudioDevice.SPEAKER_PHONE && proximityManager.isNear &&
            AudioDevice.EARPIECE in availableDevices) AudioDevice.EARPIECE else selectedDevice
        if (routeTo(wanted)) {
            activeDevice = wanted
        } else {
            // Fallbacks follow availableDevices order and skip wanted. If none succeeds,
            // activeDevice becomes SPEAKER_PHONE.
            activeDevice = availableDevices.firstOrNull { it != wanted && routeTo(it) } ?: AudioDevice.SPEAKER_PHONE
            // Only a failed selection moves the selection. A failed proximity earpiece leaves
            // SPEAKER_PHONE selected, so it is tried again when far.
            if (wanted == selectedDevice) selectedDevice = activeDevice
        }
        Log.d(TAG, "Routed to $activeDevice (selected $selectedDevice, available $availableDevices)")
        // The listener runs inside the lock, on whichever thread triggered the routing.
        listener?.onAudioDeviceChanged(listOf(activeDevice), selectedDevice, availableDevices)
    }

    private fun routeTo(device: AudioDevice): Boolean {
        if (device == AudioDevice.BLUETOOTH && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) {
            bluetoothDeniedListener?.onBluetoothPermissionDenied()
            return false
        }
        val routed = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12 and later pick the first communication device of the wanted kind, and
                // find none means failure.
                val target = audioManager.availableCommunicationDevices.firstOrNull { toAudioDevice(it.type) == device }
                target != null && audioManager.setCommunicationDevice(target)
            } else {
                // Older versions toggle speakerphone and Bluetooth SCO and report success unless
                // an exception is thrown. EARPIECE and WIRED_HEADSET both just turn those off.
                @Suppress("DEPRECATION")
                audioManager.isSpeakerphoneOn = device == AudioDevice.SPEAKER_PHONE
                @Suppress("DEPRECATION")
                if (device == AudioDevice.BLUETOOTH) {
                    audioManager.startBluetoothSco()
                    audioManager.isBluetoothScoOn = true
                } else if (audioManager.isBluetoothScoOn) {
                    audioManager.stopBluetoothSco()
                    audioManager.isBluetoothScoOn = false
                }
                true
            }
        } catch (e: RuntimeException) {
            Log.w(TAG, "Routing to $device failed", e)
            false
        }
        if (!routed) routeFailedListener?.onAudioRouteFailed(device)
        return routed
    }
}
