/*
 * Tests tracking start and stop with ServiceHost playing Android: after each answered call, the
 * host creates or destroys the service the app asked for. The test then reads the foreground
 * notification, the service's shared running flag and the activity's intent.
 */
package fi.tracker.trabbent

import android.app.Notification
import android.os.Build

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class TrackingTest : AppTest() {
    private val host by lazy { ServiceHost(activity.application) }
    private val walk = mapOf("title" to "Walk", "description" to "Recording the route")

    private fun track(method: String, arguments: Any? = null) {
        assertTrue(send("tracking", method, arguments).replied)
        host.run()
    }

    @Test
    fun startRunsTheServiceInTheForegroundAndStopStopsIt() {
        track("start", walk)
        val notification = notifications.getNotification(1)
        assertEquals("Walk", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Recording the route", notification.extras.getString(Notification.EXTRA_TEXT))
        // The notification channel takes the description as its name.
        assertEquals("Recording the route", notifications.notificationChannels.single { it.id == notification.channelId }.name)
        assertTrue(BackgroundLocationService.running)
        track("stop")
        assertEquals(false, BackgroundLocationService.running)
        assertNull(activity.locationServiceIntent)
    }

    @Test
    fun aSecondStartChangesNothingAndLaterStartsKeepTheFirstTitle() {
        track("start", walk)
        track("start", mapOf("title" to "Run", "description" to "Fast"))
        // A start while tracking asks for no second service.
        assertNull(shadowOf(activity.application).nextStartedService)
        track("stop")
        track("start", mapOf("title" to "Run", "description" to "Fast"))
        // The fields keep the first start's values even after a stop and a new start.
        assertEquals("Walk", BackgroundLocationService.notificationTitle)
        assertTrue(BackgroundLocationService.running)
        track("stop")
    }

    @Test
    fun aStopWhileTheServiceIsNotRunningLetsTheNextStartRunIt() {
        send("tracking", "start", walk)
        // Taking the request here keeps ServiceHost from creating the service, so the stop finds
        // it not running.
        shadowOf(activity.application).nextStartedService // the service never comes up
        send("tracking", "stop")
        track("start", walk)
        assertTrue(BackgroundLocationService.running)
        track("stop")
    }

    @Test
    fun belowApi26AnOngoingNotificationStandsForTracking() {
        val sdk = Build.VERSION.SDK_INT
        // The activity is set up at the real SDK first; only the tracking calls see 25.
        activity // started before the lower version is set
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 25)
        try {
            send("tracking", "start", walk)
            // With no ServiceHost step, notification 1 is already posted as ongoing by the start
            // call itself, and the stop removes it.
            assertTrue(notifications.getNotification(1).flags and Notification.FLAG_ONGOING_EVENT != 0)
            send("tracking", "stop")
            assertNull(notifications.getNotification(1))
        } finally {
            // SDK_INT is static, so it is put back for the tests that run later.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
