/*
 * Streams compass headings to Flutter over an event channel. At construction it picks the
 * rotation-vector sensor, or the magnetometer and accelerometer pair when that sensor is absent.
 * onListen stores the event sink and registers the chosen sensors, and onCancel unregisters them
 * and drops the sink. Each event passes through onSensorChanged to dispatchHeading, which sends
 * the heading in degrees and the accuracy; only the legacy path smooths, using smoothingFactor,
 * which the method channel can change at run time. With neither sensor set, a listener gets one
 * null event and nothing more.
 */
package app.bridge

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log

import io.flutter.plugin.common.EventChannel

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class CompassSensorListener(context: Context) : EventChannel.StreamHandler, SensorEventListener {
    private val sensorManager: SensorManager? = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?

    private var rotationVectorSensor: Sensor? = null
    private var magnetometerSensor: Sensor? = null
    private var accelerometerSensor: Sensor? = null

    /**
     * The legacy pair is looked up only when no rotation-vector sensor exists, so at most one
     * sensor set is non-null.
     */
    init {
        if (sensorManager != null) {
            rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
            if (rotationVectorSensor != null) {
                Log.i("Compass", "Using modern rotation vector compass")
            } else {
                magnetometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
                accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

                if (magnetometerSensor != null && accelerometerSensor != null) {
                    Log.i("Compass", "Using legacy magnetometer/accelerometer compass")
                } else {
                    Log.i("Compass", "No compass support")
                }
            }
        }
    }

    override fun onCancel(arguments: Any?) {
        sensorManager?.let {
            rotationVectorSensor?.let { rv ->
                it.unregisterListener(this, rv)
            }

            magnetometerSensor?.let { m ->
                accelerometerSensor?.let { a ->
                    it.unregisterListener(this, a)
                    it.unregisterListener(this, m)
                }
            }
        }

        eventSink = null
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // The elvis chain tries the rotation vector first and then the legacy pair; the sink is
        // stored only when sensors are registered, and otherwise null is sent once.
        rotationVectorSensor?.let { rv ->
            sensorManager!!.let {
                eventSink = events
                it.registerListener(this, rv, SensorManager.SENSOR_DELAY_UI)
            }
        } ?: magnetometerSensor?.let { m ->
            accelerometerSensor?.let { a ->
                sensorManager!!.let {
                    eventSink = events
                    // Both legacy sensors feed this same listener; onSensorChanged tells them
                    // apart by event.sensor.
                    it.registerListener(this, a, SensorManager.SENSOR_DELAY_UI)
                    it.registerListener(this, m, SensorManager.SENSOR_DELAY_UI)
                }
            }
        } ?: events?.success(null)
    }

    /**
     * Accuracy is read from each sensor event instead.
     */
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) { }

    private val rotationMatrix = FloatArray(9)
    private val orientation = FloatArray(3)
    /**
     * The last heading sent, used to drop changes under one degree; it stays null until the first
     * dispatch.
     */
    private var lastHeading: Double? = null
    private var eventSink: EventChannel.EventSink? = null

    /**
     * The smoothed azimuth is kept as a unit vector that starts at (1, 0), which is 0°, so early
     * legacy headings move in from 0°.
     */
    private var cosSmoothed = 1.0
    private var sinSmoothed = 0.0
    /**
     * The fraction of the gap to each new reading taken per legacy event; setCompassFilterAlpha
     * sets it as an integer in thousandths.
     */
    var smoothingFactor = 0.0275

    private fun dispatchHeading(heading: Double, accuracy: Int) {
        // Azimuth arrives in the range −180..180 degrees; negative values are shifted, so −90
        // becomes 270.
        val normalizedHeading = if (heading < 0) {
            heading + 360
        } else {
            heading
        }

        // The check compares raw numbers, so 359.5 followed by 0.2 differs by 359.3 and is still
        // sent.
        lastHeading?.let { last ->
            if (abs(normalizedHeading - last) < 1) {
                return
            }
        }

        lastHeading = normalizedHeading
        // Each event is a two-element list: the normalized heading, then the sensor accuracy
        // status.
        eventSink!!.success(listOf(normalizedHeading, accuracy))
    }

    // Legacy raw values for legacy compass calculations
    private var magnetValues: FloatArray? = null
    /**
     * Accuracy stays unreliable until a sensor reports its own status.
     */
    private var magnetAccuracy: Int = SensorManager.SENSOR_STATUS_UNRELIABLE
    private var accelValues: FloatArray? = null
    private var accelAccuracy: Int = SensorManager.SENSOR_STATUS_UNRELIABLE

    override fun onSensorChanged(event: SensorEvent) {
        val heading: Double
        val accuracy: Int

        when (event.sensor) {
            rotationVectorSensor -> {
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                SensorManager.getOrientation(rotationMatrix, orientation)
                // Rotation-vector headings are sent without smoothing.
                heading = Math.toDegrees(orientation[0].toDouble())
                accuracy = event.accuracy
            }
            else -> { // Legacy mode
                if (event.sensor == magnetometerSensor) {
                    if (magnetValues == null) {
                        magnetValues = FloatArray(3)
                    }
                    System.arraycopy(event.values, 0, magnetValues!!, 0, 3)
                    magnetAccuracy = event.accuracy
                }
                if (event.sensor == accelerometerSensor) {
                    if (accelValues == null) {
                        accelValues = FloatArray(3)
                    }
                    System.arraycopy(event.values, 0, accelValues!!, 0, 3)
                    accelAccuracy = event.accuracy
                }

                // No heading is produced until both legacy sensors have reported at least once.
                val m = magnetValues ?: return
                val a = accelValues ?: return

                SensorManager.getRotationMatrix(rotationMatrix, null, a, m)
                SensorManager.getOrientation(rotationMatrix, orientation)

                // Low-pass filter the azimuth as a unit vector to avoid the 0/360 wrap-around
                cosSmoothed += (cos(orientation[0].toDouble()) - cosSmoothed) * smoothingFactor
                // With the default 0.0275, a state at 0° and a new reading at 90° give cos 0.9725
                // and sin 0.0275, so after normalizing the heading moves to about 1.6°.
                sinSmoothed += (sin(orientation[0].toDouble()) - sinSmoothed) * smoothingFactor

                // Renormalizing keeps the state on the unit circle, so each step blends two unit
                // vectors.
                val normDividor = sqrt(cosSmoothed * cosSmoothed + sinSmoothed * sinSmoothed)
                cosSmoothed /= normDividor
                sinSmoothed /= normDividor

                heading = Math.toDegrees(atan2(sinSmoothed, cosSmoothed))
                // Status constants rise with accuracy, so the lower value belongs to the less
                // accurate sensor.
                accuracy = if (magnetAccuracy < accelAccuracy) {
                    magnetAccuracy
                } else {
                    accelAccuracy
                }
            }
        }

        dispatchHeading(heading, accuracy)
    }
}
