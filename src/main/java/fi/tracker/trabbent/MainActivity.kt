/*
 * Builds a Flutter engine in onCreate and registers a ChannelMethodHandler for each of the device,
 * tracking and wear method channels, numbered 0, 1 and 2. The compass listener becomes the stream
 * handler of the compass event channel. The public fields hold state that the handlers share with
 * the activity, such as the tracking intent and the watch's last tick. Last, it asks for reachable
 * watch nodes and passes the answer to WatchAliveCallback along with the wear channel.
 */
package fi.tracker.trabbent

import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.os.Bundle

import app.bridge.ChannelMethodHandler
import app.bridge.CompassSensorListener
import app.bridge.WatchAliveCallback

import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/** Owns the Flutter engine's channels that the Dart side calls, and asks at start for the watch. */
class MainActivity : Activity() {
    lateinit var engine: FlutterEngine
    var compassListener: CompassSensorListener? = null
    var locationServiceIntent: Intent? = null
    var locationChannelCreated = false
    var trackingNotification: Notification? = null
    var watchAliveTick: Long? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        engine = FlutterEngine()
        MethodChannel(engine, "device").setMethodCallHandler(ChannelMethodHandler(this, 0))
        MethodChannel(engine, "tracking").setMethodCallHandler(ChannelMethodHandler(this, 1))
        val wearChannel = MethodChannel(engine, "wear")
        wearChannel.setMethodCallHandler(ChannelMethodHandler(this, 2))
        compassListener = CompassSensorListener(this)
        EventChannel(engine, "compass").setStreamHandler(compassListener)
        Wearable.getCapabilityClient(this).getCapability("watch", CapabilityClient.FILTER_REACHABLE)
            .addOnSuccessListener(WatchAliveCallback(this, wearChannel))
    }

    /** A put request for [path] that holds every entry of [content]. */
    fun buildDataMapRequest(content: Map<*, *>, path: String): PutDataMapRequest {
        val request = PutDataMapRequest.create(path)
        // Each key must be a String or the cast throws; values go in as given, so a null value
        // becomes a null entry.
        content.forEach { (key, value) -> request.dataMap.values[key as String] = value }
        return request
    }
}
