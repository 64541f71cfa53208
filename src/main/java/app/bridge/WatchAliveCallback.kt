package app.bridge

import android.net.Uri

import com.google.android.gms.wearable.CapabilityInfo
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.Wearable

import fi.tracker.trabbent.MainActivity

import io.flutter.plugin.common.MethodChannel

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

    override fun invoke(taskResult: Any?) {
        when (kind) {
            0 -> {
                val dataItem = taskResult as DataItem?
                if (dataItem == null) {
                    channel.invokeMethod("watchAlive", null, null)
                } else {
                    val tick = DataMapItem.fromDataItem(dataItem).dataMap["tick"] as Long?
                    activity.watchAliveTick = tick
                    channel.invokeMethod("watchAlive", tick, null)
                }
            }
            else -> {
                val capInfo = taskResult as CapabilityInfo
                // With no node, nothing is requested and no reply is sent.
                if (!capInfo.nodes.isEmpty()) {
                    val dataClient = Wearable.getDataClient(activity)
                    val builder = Uri.Builder().scheme("wear").path("/alive/watch")
                    // Only the first entry of capInfo.nodes is queried; its reply arrives through a
                    // kind 0 callback.
                    val uri = builder.authority(capInfo.nodes.first().id).build()
                    val task = dataClient.getDataItem(uri)
                    task.addOnSuccessListener(WatchAliveCallback(channel, activity))
                }
            }
        }
    }
}
