/*
 * Checks the device channel's methods, plus one call on each channel, through the engine's replies
 * and Robolectric's shadows of StatFs, Bluetooth and the notification manager.
 */
package fi.tracker.trabbent

import android.bluetooth.BluetoothManager

import app.bridge.ChannelMethodHandler

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowStatFs

class DeviceChannelTest : AppTest() {
    @Test
    fun startRegistersEachChannelAndEachAnswers() {
        assertSame(activity.compassListener, activity.engine.streamHandlers["compass"])
        // One method per channel that needs no argument must answer with success.
        for ((channel, method) in listOf("device" to "triggerBluetoothPairingDialog", "tracking" to "ping", "wear" to "getWatchAlive")) {
            assertTrue(activity.engine.methodHandlers.getValue(channel) is ChannelMethodHandler)
            val reply = send(channel, method)
            assertTrue(reply.replied)
            assertNull(reply.error)
        }
    }

    @Test
    fun diskFreeSpaceRepliesTheAvailableBytes() {
        ShadowStatFs.registerStats("/data", 100, 50, 20)
        // 20 available blocks of 4096 bytes give 81920; the free count of 50 does not enter the
        // reply.
        assertEquals(20L * ShadowStatFs.BLOCK_SIZE, send("device", "diskFreeSpace", "/data").value)
    }

    @Test
    fun setCompassFilterAlphaTakesThousandths() {
        send("device", "setCompassFilterAlpha", 25)
        // 25 thousandths give 0.025.
        assertEquals(0.025, activity.compassListener!!.smoothingFactor, 1e-12)
    }

    @Test
    fun bluetoothPairingLeavesNoDiscoveryRunning() {
        assertTrue(send("device", "triggerBluetoothPairingDialog").replied)
        assertFalse(activity.getSystemService(BluetoothManager::class.java)!!.adapter.isDiscovering)
    }

    @Test
    fun setupNotificationsCreatesThreeChannelsAndOnlyTheFirstTwoRing() {
        send("device", "setupNotifications", listOf("alerts", "ringing"))
        // Channels are told apart by whether they vibrate. There must be three distinct ids and
        // one silent channel, and each vibrating channel has a 100-entry pattern and the app's raw
        // alarm sound.
        val (ringing, silent) = notifications.notificationChannels.partition { it.vibrationPattern != null }
        assertEquals(3, (ringing + silent).map { it.id }.distinct().size)
        assertEquals(1, silent.size)
        for (channel in ringing) {
            assertEquals(100, channel.vibrationPattern.size)
            assertEquals("android.resource://fi.tracker.trabbent/raw/alarm", channel.sound.toString())
        }
    }

    @Test
    fun setupNotificationsWithAnotherShapeCreatesNothingAndSucceeds() {
        // A list of one name creates no channel, yet the call is still answered with success.
        val reply = send("device", "setupNotifications", listOf("alerts"))
        assertTrue(reply.replied)
        assertNull(reply.error)
        assertTrue(notifications.notificationChannels.isEmpty())
    }

    @Test
    fun unknownMethodsAndWrongArgumentTypesGetTheError() {
        // Unknown methods and arguments of the wrong type both get this error code, e.g.
        // diskFreeSpace with the Int 5, or postTarget with a String.
        for ((channel, method, argument) in listOf(
            Triple("device", "format", null), Triple("device", "diskFreeSpace", 5),
            Triple("wear", "format", null), Triple("wear", "postTarget", "t1"))) {
            assertEquals("Unknown method for the channel", send(channel, method, argument).error)
        }
    }
}
