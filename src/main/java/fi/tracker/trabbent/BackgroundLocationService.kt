/*
 * Runs tracking as a foreground service: onStartCommand builds an ongoing notification from the
 * companion's title and description, which must be set before the start, and puts the service in
 * the foreground. The running flag, changed only under lock, stays true from then until onDestroy.
 */
package fi.tracker.trabbent

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.IBinder

/** The foreground service of tracking: it shows the tracking notification while it runs. */
class BackgroundLocationService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(notificationTitle)
            .setContentText(notificationDescription)
            .setSmallIcon(R.drawable.wear_notification)
            .setOngoing(true)
            .build()
        startForeground(1, notification)
        synchronized(lock) { running = true }
        // START_STICKY asks the system to restart the service if it is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        synchronized(lock) { running = false }
        super.onDestroy()
    }

    companion object {
        const val CHANNEL_ID = "tracking"
        var notificationTitle = "Tracker"
        var notificationDescription = "Tracker"
        val lock = Any()
        var running = false
    }
}
