package p7

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent

import fi.tracker.trabbent.BackgroundLocationService

/** Builds the app's notification channels, sets their settings and starts the tracking service. */
object a_2 {
    /** The regular channel. */
    fun d(id: String) = NotificationChannel(id, "Regular", NotificationManager.IMPORTANCE_HIGH)

    /** The ringing channel. */
    fun v(id: String) = NotificationChannel("${id}_ringing", "Ringing", NotificationManager.IMPORTANCE_HIGH)

    /** The silent channel. */
    fun z(ringingName: String) = NotificationChannel("${ringingName}_silent", "Silent", NotificationManager.IMPORTANCE_LOW)

    /** The tracking channel, named [desc]. */
    fun B(desc: String) = NotificationChannel(BackgroundLocationService.CHANNEL_ID, desc, NotificationManager.IMPORTANCE_LOW)

    fun A(channel: NotificationChannel) = channel.enableLights(true)

    fun C(channel: NotificationChannel) {
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }

    fun i(channel: NotificationChannel) = channel.setSound(null, null)

    fun w(channel: NotificationChannel) = channel.enableVibration(false)

    fun q(context: Context, intent: Intent?) = context.startForegroundService(intent)
}
