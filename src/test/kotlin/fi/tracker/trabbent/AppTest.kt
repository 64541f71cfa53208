/*
 * Base of the app's Robolectric tests: MainActivity is set up only on the first use of activity,
 * so a test can first add watch nodes, data items or sensors.
 */
package fi.tracker.trabbent

import android.app.NotificationManager

import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.DataClient

import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity at first use, so that a test can first play the watch or the sensors; sends as the Dart side. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val controller by lazy { Robolectric.buildActivity(MainActivity::class.java) }
    val activity: MainActivity by lazy { controller.setup().get() }
    val notifications get() = shadowOf(activity.getSystemService(NotificationManager::class.java))

    @Before
    fun clearDataLayer() {
        // The items and nodes live in companion objects and would otherwise carry over from one
        // test to the next.
        DataClient.items.clear()
        CapabilityClient.nodes.clear()
    }

    fun send(channel: String, method: String, arguments: Any? = null) = activity.engine.send(channel, method, arguments)
}
