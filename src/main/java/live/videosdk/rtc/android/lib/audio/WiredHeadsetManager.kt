/*
 * Tracks whether a wired or USB audio output is connected and reports plug changes to the
 * observer. start seeds the flag from the current output devices, then registers a receiver for
 * headset plug broadcasts on the application context. Each broadcast overwrites the flag and
 * always calls the observer, even when the value is unchanged. stop unregisters the receiver but
 * keeps the last known flag. Both methods check isStarted, so repeated calls do nothing.
 */
package live.videosdk.rtc.android.lib.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.util.Log

/**
 * Monitors the wired headphones
 */
class WiredHeadsetManager(
    context: Context,
    private val observer: Observer
) {

    interface Observer {
        /** Called when the wired headphones disconnect or connect. */
        fun onWiredHeadsetChanged(isConnected: Boolean)
    }

    companion object {
        private const val TAG = "VSDK_Audio:Wired"
    }

    private val context = context.applicationContext

    private var _isConnected = false
    val isConnected: Boolean get() = _isConnected

    private var isStarted = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (Intent.ACTION_HEADSET_PLUG == intent.action) {
                // "state" is 1 when plugged in, 0 when unplugged
                val state = intent.getIntExtra("state", 0)
                _isConnected = state == 1

                Log.d(TAG, "Wired headset plug state changed: $_isConnected")
                observer.onWiredHeadsetChanged(_isConnected)
            }
        }
    }

    /**
     * Starts monitoring the wired headphones state.
     */
    fun start() {
        if (isStarted) return

        Log.d(TAG, "Starting WiredHeadsetManager")
        _isConnected = checkInitiallyConnected()
        context.registerReceiver(receiver, IntentFilter(Intent.ACTION_HEADSET_PLUG))
        isStarted = true
    }

    /**
     * Stops monitoring the wired headphones state.
     */
    fun stop() {
        if (!isStarted) return

        Log.d(TAG, "Stopping WiredHeadsetManager")
        // Unregistering a receiver that is not registered throws IllegalArgumentException. That
        // case is only logged, so stop still clears isStarted.
        try {
            context.unregisterReceiver(receiver)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "Receiver was not registered")
        }
        isStarted = false
    }

    /**
     * Checks if wired headphones are initially connected.
     */
    private fun checkInitiallyConnected(): Boolean {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // On API 23 and later, any output device of the four wired or USB types counts as
        // connected. Older versions fall back to the deprecated isWiredHeadsetOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val deviceInfos = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            return deviceInfos.any {
                setOf(
                    AudioDeviceInfo.TYPE_WIRED_HEADSET,
                    AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                    AudioDeviceInfo.TYPE_USB_DEVICE,
                    AudioDeviceInfo.TYPE_USB_HEADSET
                ).contains(it.type)
            }
        }

        // Legacy check for older API levels
        @Suppress("DEPRECATION")
        return audioManager.isWiredHeadsetOn
    }
}
