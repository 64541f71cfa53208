package fi.tracker.trabbent

import android.net.Uri

import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.Node

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WearChannelTest : AppTest() {
    /** The values of the phone's item at [path]. */
    private fun item(path: String) = DataClient.items[Uri.parse("wear://phone$path")]?.dataMap?.values

    private fun callsToDart() = activity.engine.callsToDart.map { it.method to it.arguments }

    @Test
    fun theWatchTickAtStartReachesTheActivityAndTheDartSide() {
        // These are set before activity is first used, so onCreate finds the watch, and its tick 7
        // reaches getWatchAlive and the Dart side as watchAlive.
        CapabilityClient.nodes["watch"] = setOf(Node("watch"))
        watchPuts("/alive/watch", mapOf("tick" to 7L))
        assertEquals(listOf("watchAlive" to 7L), callsToDart())
        assertEquals(7L, send("wear", "getWatchAlive").value)
    }

    @Test
    fun withNoConnectedNodeNothingIsSent() {
        // An item with no node gives no call and no tick.
        watchPuts("/alive/watch", mapOf("tick" to 7L))
        assertEquals(emptyList<Any>(), callsToDart())
        assertNull(activity.watchAliveTick)
    }

    @Test
    fun aNodeWithoutATickSendsNull() {
        CapabilityClient.nodes["watch"] = setOf(Node("watch"))
        // A node with no item sends watchAlive with null.
        assertEquals(listOf("watchAlive" to null), callsToDart())
    }

    @Test
    fun postAlivePutsTheTickAndNullDeletesItOnEveryNode() {
        send("wear", "postAlive", 1765000000000L)
        // A number is put as the tick at /alive/mobile on the phone.
        assertEquals(mapOf("tick" to 1765000000000L), item("/alive/mobile"))
        watchPuts("/alive/mobile", mapOf("tick" to 1L))
        watchPuts("/alive/watch", mapOf("tick" to 2L))
        // null deletes /alive/mobile on every node, including the watch's copy, but leaves
        // /alive/watch.
        send("wear", "postAlive", null)
        assertEquals(listOf("wear://watch/alive/watch"), DataClient.items.keys.map { it.toString() })
    }

    @Test
    fun mapDetailsAndPositionArePut() {
        send("wear", "postMapDetails", mapOf("zoom" to 14))
        send("wear", "postCurrentPosition", mapOf("lat" to 60.3))
        assertEquals(mapOf("zoom" to 14), item("/map/current"))
        assertEquals(mapOf("lat" to 60.3), item("/map/center"))
    }

    @Test
    fun targetsArePutUnderTheirIdAndDeletedOnceDone() {
        send("wear", "postTarget", mapOf("id" to "t1", "lat" to 60.3))
        send("wear", "postTarget", mapOf("id" to "t2"))
        send("wear", "postTarget", mapOf("lat" to 1.0))
        assertEquals(mapOf("id" to "t1", "lat" to 60.3), item("/target/t1"))
        // A target with no id goes under /target/null.
        assertEquals(mapOf("lat" to 1.0), item("/target/null"))
        assertTrue(send("wear", "postDeleteTarget", "t1").replied)
        assertNull(item("/target/t1"))
        watchPuts("/target/t3", mapOf())
        send("wear", "postMapDetails", mapOf("zoom" to 14))
        // clearTargets deletes every /target item on every node, including the watch's t3, and
        // keeps the other paths.
        assertTrue(send("wear", "clearTargets").replied)
        assertEquals(listOf("wear://phone/map/current"), DataClient.items.keys.map { it.toString() })
    }

    @Test
    fun followingTargetIsPutAndNullClearsIt() {
        send("wear", "postFollowingTarget", "t1")
        assertEquals(mapOf("target" to "t1"), item("/map/following"))
        send("wear", "postFollowingTarget", null)
        // null puts an empty string rather than deleting the item.
        assertEquals(mapOf("target" to ""), item("/map/following"))
    }
}
