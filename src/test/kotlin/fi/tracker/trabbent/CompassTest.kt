/*
 * Drives the compass listener through Robolectric's sensor manager. Sensors are added before the
 * activity is set up, and readings are pushed to every registered listener. Each event on the
 * compass channel is collected as a heading and an accuracy, or as null.
 */
package fi.tracker.trabbent

import android.hardware.Sensor
import android.hardware.SensorManager

import kotlin.math.cos
import kotlin.math.sin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

class CompassTest : AppTest() {
    /**
     * controller.get() gives the activity without setting it up, so sensors can be added first.
     */
    private val sensors by lazy { shadowOf(controller.get().getSystemService(SensorManager::class.java)) }
    private val events = mutableListOf<Any?>()

    private fun sensor(type: Int) = ShadowSensor.newInstance(type).also { sensors.addSensor(it) }

    private fun report(sensor: Sensor, accuracy: Int, vararg values: Float) =
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).setAccuracy(accuracy).build())

    /** A rotation vector whose azimuth is [degrees]. */
    private fun azimuth(degrees: Double) = Math.toRadians(-degrees / 2).let { floatArrayOf(0f, 0f, sin(it).toFloat(), cos(it).toFloat()) }

    private fun assertHeadings(vararg expected: Pair<Double, Int>) {
        // Accuracies must match in count and order; headings must match within 1e-3 degrees.
        assertEquals(expected.map { it.second }, events.map { (it as List<*>)[1] })
        expected.zip(events) { (heading), event -> assertEquals(heading, (event as List<*>)[0] as Double, 1e-3) }
    }

    @Test
    fun rotationVectorHeadingsSkipChangesUnderOneDegreeAndCancelUnregisters() {
        val rotationVector = sensor(Sensor.TYPE_ROTATION_VECTOR)
        activity.engine.listen("compass") { events.add(it) }
        report(rotationVector, 3, *azimuth(90.0))
        // A change of 0.5 degrees sends no event.
        report(rotationVector, 2, *azimuth(90.5))
        report(rotationVector, 2, *azimuth(-90.0))
        // -90 degrees is reported as 270.
        assertHeadings(90.0 to 3, 270.0 to 2)
        activity.engine.cancel("compass")
        assertFalse(sensors.hasListener(activity.compassListener))
    }

    @Test
    fun legacyHeadingWaitsForBothSensorsIsSmoothedAndReportsTheLowerAccuracy() {
        val magnetometer = sensor(Sensor.TYPE_MAGNETIC_FIELD)
        val accelerometer = sensor(Sensor.TYPE_ACCELEROMETER)
        // 500 thousandths: each reading is blended in by half.
        send("device", "setCompassFilterAlpha", 500)
        activity.engine.listen("compass") { events.add(it) }
        // The field points east, so the raw heading is 90 degrees; half of each reading is blended in.
        report(magnetometer, 3, -30f, 0f, -40f)
        assertHeadings()
        report(accelerometer, 1, 0f, 0f, 9.81f)
        report(magnetometer, 3, -30f, 0f, -40f)
        // Starting from 0, 0 + 0.5 × 90 = 45, then 45 + 0.5 × (90 − 45) = 67.5; the accuracy is
        // the accelerometer's 1, the lower of the two.
        assertHeadings(45.0 to 1, 67.5 to 1)
    }

    @Test
    fun noCompassSendsOneNullEvent() {
        sensor(Sensor.TYPE_ACCELEROMETER)
        activity.engine.listen("compass") { events.add(it) }
        assertEquals(listOf(null), events)
    }
}
