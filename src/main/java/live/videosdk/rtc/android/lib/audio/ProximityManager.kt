/*
 * Turns proximity sensor readings into a near/far flag and tells the observer only when that flag
 * flips. start registers this object as the sensor listener, with callbacks delivered on the main
 * looper. onSensorChanged recomputes the flag from each event, and stop unregisters and resets the
 * flag to far. Both start and stop check isStarted, so repeated calls do nothing, and start also
 * does nothing when the device has no proximity sensor.
 */
package live.videosdk.rtc.android.lib.audio

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Detects when the user's face/ear is near the screen using the proximity sensor.
 */
class ProximityManager(
    context: Context,
    private val observer: Observer
) : SensorEventListener {

    interface Observer {
        /** Called when the proximity state changes (true = near, false = far). */
        fun onProximityChanged(isNear: Boolean)
    }

    companion object {
        private const val TAG = "VSDK_Audio:Proximity"
        private const val NEAR_THRESHOLD = 5f // cm
    }

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)

    private var _isNear: Boolean = false
    val isNear: Boolean get() = _isNear

    private var isStarted = false

    /**
     * Starts listening to proximity sensor events.
     */
    fun start() {
        if (isStarted) return

        if (proximitySensor == null) {
            Log.w(TAG, "Proximity sensor not available")
            return
        }

        Log.d(TAG, "Starting ProximityManager")
        sensorManager.registerListener(
            this,
            proximitySensor,
            SensorManager.SENSOR_DELAY_NORMAL,
            Handler(Looper.getMainLooper())
        )
        isStarted = true
    }

    /**
     * Stops listening to proximity sensor events.
     */
    fun stop() {
        if (!isStarted) return

        Log.d(TAG, "Stopping ProximityManager")
        sensorManager.unregisterListener(this)
        _isNear = false
        isStarted = false
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_PROXIMITY) {
            val distance = event.values[0]
            val maxRange = proximitySensor?.maximumRange ?: Float.MAX_VALUE
            val wasNear = _isNear
            // A reading counts as near only when it is below both the sensor's maximum range and
            // the threshold. For example, with a range of 5, a reading of 5 is far and 0 is near.
            _isNear = distance < maxRange && distance < NEAR_THRESHOLD

            if (wasNear != _isNear) {
                Log.d(TAG, "Proximity changed: near=$_isNear")
                observer.onProximityChanged(_isNear)
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // No-op
    }
}
