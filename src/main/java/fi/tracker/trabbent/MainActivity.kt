package fi.tracker.trabbent

import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.os.Bundle

import app.bridge.ChannelMethodHandler
import app.bridge.CompassSensorListener
import app.bridge.WatchAliveCallback

import E9.FlutterEngine
import E9.p_2

import h2.b_2

import y4.h_2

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
        p_2(engine, "device").handler = ChannelMethodHandler(this, 0)
        p_2(engine, "tracking").handler = ChannelMethodHandler(this, 1)
        val wearChannel = p_2(engine, "wear")
        wearChannel.handler = ChannelMethodHandler(this, 2)
        compassListener = CompassSensorListener(this)
        engine.eventChannels["compass"] = compassListener!!
        h_2.connectedNodes().addOnSuccessListener(Q1.c_2(WatchAliveCallback(this, wearChannel), 10))
    }

    /** A put request for [path] that holds every entry of [content]. */
    fun buildDataMapRequest(content: Map<*, *>, path: String): b_2 {
        val request = b_2.j(path)
        content.forEach { (key, value) -> request.c.a[key as String] = value }
        return request
    }
}
