package app.bridge

import android.net.Uri

import com.google.android.gms.common.internal.v_2

import fi.tracker.trabbent.MainActivity

import io.flutter.plugin.common.MethodChannel

import t4.v1_2

import y4.e_2
import y4.h_2

import z4.U_2

// Kind 0 reports the watch's alive tick to Flutter; kind 1 requests that tick once a watch node is available.
class WatchAliveCallback private constructor(
    private val kind: Int,
    private val activity: MainActivity,
    private val channel: MethodChannel
) : (Any?) -> Unit {
    /**
     * The two constructors differ only in argument order, which picks kind 0 or kind 1.
     */
    constructor(channel: MethodChannel, activity: MainActivity) : this(0, activity, channel)

    constructor(activity: MainActivity, channel: MethodChannel) : this(1, activity, channel)

    override fun invoke(o: Any?) {
        when (kind) {
            0 -> {
                val dataItem = o as y4.c_2?
                if (dataItem == null) {
                    channel.invokeMethod("watchAlive", null, null)
                } else {
                    val tick = (v1_2(dataItem).a_4 as e_2).a["tick"] as Long?
                    activity.watchAliveTick = tick
                    channel.invokeMethod("watchAlive", tick, null)
                }
            }
            else -> {
                val capInfo = o as y4.a_2
                // With an empty list, nothing is requested and no reply is sent.
                if (!capInfo.S().isEmpty()) {
                    val dataClient = h_2.a(activity)
                    val builder = Uri.Builder().scheme("wear").path("/alive/watch")
                    // Only the first entry of capInfo.S() is queried; its reply arrives through a
                    // kind 0 callback.
                    val uri = builder.authority((capInfo.S().first() as U_2).a).build()
                    val client = dataClient.asGoogleApiClient()
                    val task = v_2.o(client.a(z4.j_2(client, uri, 1)), z4.a_2.d)
                    task.addOnSuccessListener(Q1.c_2(WatchAliveCallback(channel, activity), 11))
                }
            }
        }
    }
}
