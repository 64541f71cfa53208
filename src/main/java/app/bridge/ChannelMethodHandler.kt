/*
 * Answers Flutter method-channel calls for three channels, chosen by the handlerId given at
 * construction. Id 0 serves device requests: free disk space, compass smoothing, a Bluetooth
 * discovery call and creating alarm notification channels. Id 1 starts and stops location
 * tracking, and any other id writes to or deletes from the Wear OS data layer. Most recognised
 * calls with accepted arguments reply at once; unknown methods and arguments of the wrong type
 * fall through to an error reply, except on channel 1, which always replies success. Shared state
 * lives on MainActivity: its compass listener, the location service intent, the channel-created
 * flag, the fallback tracking notification and the cached watch tick.
 */
package app.bridge

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.StatFs

import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable

import fi.tracker.trabbent.BackgroundLocationService
import fi.tracker.trabbent.MainActivity
import fi.tracker.trabbent.R

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ChannelMethodHandler(private val activity: MainActivity, private val handlerId: Int) : MethodChannel.MethodCallHandler {
    /**
     * Lint's missing-permission check is turned off for the whole method, which covers the
     * Bluetooth discovery calls below.
     */
    @SuppressLint("MissingPermission")
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (handlerId) {
            0 -> {
                // Each matched branch returns its own reply; a branch whose argument has the wrong
                // type leaves this when and reaches the error reply below.
                when (call.method) {
                    "diskFreeSpace" -> when (val path = call.arguments) {
                        is String -> return result.success(StatFs(path).availableBytes)
                        else -> {}
                    }
                    "setCompassFilterAlpha" -> when (val value = call.arguments) {
                        is Int -> {
                            // The integer is read as thousandths, so 50 from Dart becomes a factor
                            // of 0.05; the activity's compass listener must already exist, or the
                            // !! throws.
                            activity.compassListener!!.smoothingFactor = value / 1000.0
                            return result.success(null)
                        }
                        else -> {}
                    }
                    "triggerBluetoothPairingDialog" -> {
                        val bluetoothManager = activity.application.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                        // Discovery is started and then cancelled at once; the reply is sent
                        // without waiting for any Bluetooth result.
                        bluetoothManager.adapter.startDiscovery()
                        bluetoothManager.adapter.cancelDiscovery()
                        return result.success(null)
                    }
                    "setupNotifications" -> when (val info = call.arguments) {
                        is List<*> -> {
                            when {
                                // Only a list of exactly two Strings creates channels; any other
                                // list, and any device below Android O, still gets a success reply
                                // with nothing created.
                                info.size == 2 && info[0] is String && info[1] is String -> {
                                    val id = info[0] as String
                                    val ringingName = info[1] as String
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                                        // The sound is the app's raw resource named alarm,
                                        // addressed through an android.resource URI built from the
                                        // package name.
                                        val ringtoneUri = Uri.parse("android.resource://" + activity.packageName + "/raw/alarm")
                                        val audioAttributes = AudioAttributes.Builder()
                                            .setUsage(AudioAttributes.USAGE_ALARM)
                                            .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED).build()
                                        // Android reads the pattern as alternating off and on
                                        // times: wait 1600 ms, vibrate 800 ms, repeated 50 times
                                        // across the 100 slots, so one pass lasts 50 × 2400 ms =
                                        // 120 s.
                                        val vibration = LongArray(100)
                                        for (i in 0 until 100 step 2) {
                                            vibration[i] = 1600
                                            vibration[i + 1] = 800
                                        }

                                        // The regular and ringing channels share importance,
                                        // lights, lockscreen visibility, vibration and alarm
                                        // sound; only their ids (id and id_ringing) and display
                                        // names differ.
                                        val regularChannel = NotificationChannel(id, "Regular", NotificationManager.IMPORTANCE_HIGH)
                                        regularChannel.enableLights(true)
                                        regularChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                                        regularChannel.vibrationPattern = vibration
                                        regularChannel.setSound(ringtoneUri, audioAttributes)
                                        notificationManager.createNotificationChannel(regularChannel)

                                        val ringingChannel = NotificationChannel("${id}_ringing", "Ringing", NotificationManager.IMPORTANCE_HIGH)
                                        ringingChannel.enableLights(true)
                                        ringingChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                                        ringingChannel.vibrationPattern = vibration
                                        ringingChannel.setSound(ringtoneUri, audioAttributes)
                                        notificationManager.createNotificationChannel(ringingChannel)

                                        // This channel's id is built from ringingName, the second
                                        // list element, and it has low importance with no
                                        // vibration pattern or custom sound.
                                        val silentChannel = NotificationChannel("${ringingName}_silent", "Silent", NotificationManager.IMPORTANCE_LOW)
                                        silentChannel.enableLights(true)
                                        silentChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                                        notificationManager.createNotificationChannel(silentChannel)
                                    }
                                }
                                else -> {}
                            }
                            return result.success(null)
                        }
                        else -> {}
                    }
                    else -> {}
                }
                // Reached by unknown methods and by known ones whose arguments failed their type
                // check; the fixed text is the error code and call.method is the message.
                return result.error("Unknown method for the channel", call.method, null)
            }
            1 -> {
                val args = call.arguments

                // These defaults apply to stop calls and to start calls without a map; a start map
                // must hold Strings under title and description, because the casts throw
                // otherwise.
                var title = "Tracker"
                var desc = "Tracker"
                if (call.method == "start" && args is Map<*, *>) {
                    title = args["title"] as String
                    desc = args["description"] as String
                }
                // From Android O a foreground service carries the tracking notification; older
                // versions post an ongoing notification directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // A non-null locationServiceIntent marks tracking as started, so a repeated
                    // start does nothing until stop clears it.
                    if (call.method == "start" && activity.locationServiceIntent == null) {
                        // The channel is created once per activity instance; title and description
                        // reach the service's static fields only on that first start, so later
                        // starts with other text leave them unchanged.
                        if (!activity.locationChannelCreated) {
                            BackgroundLocationService.notificationTitle = title
                            BackgroundLocationService.notificationDescription = desc

                            // The description also serves as the channel's user-visible name.
                            val channel = NotificationChannel(BackgroundLocationService.CHANNEL_ID, desc, NotificationManager.IMPORTANCE_LOW)
                            channel.setShowBadge(false)
                            channel.setSound(null, null)
                            channel.enableVibration(false)
                            val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                            notificationManager.createNotificationChannel(channel)

                            activity.locationChannelCreated = true
                        }

                        activity.locationServiceIntent = Intent(activity, BackgroundLocationService::class.java)
                        activity.startForegroundService(activity.locationServiceIntent)
                    } else if (call.method == "stop" && activity.locationServiceIntent != null) {
                        // The service is stopped only when it reports that it is running; the
                        // intent is cleared either way, so a later start runs it again.
                        // The flag is read under the service's lock.
                        val running = synchronized(BackgroundLocationService.lock) {
                            BackgroundLocationService.running
                        }
                        if (running) {
                            activity.stopService(activity.locationServiceIntent)
                        }
                        activity.locationServiceIntent = null
                    }
                } else {
                    // A non-null trackingNotification marks tracking as active on this path, in
                    // the same way as the intent above.
                    if (call.method == "start" && activity.trackingNotification == null) {
                        val intent = Intent(activity, MainActivity::class.java)
                        // A tap on the notification opens MainActivity; FLAG_UPDATE_CURRENT
                        // updates a matching PendingIntent that already exists instead of creating
                        // another.
                        val pendingIntent = PendingIntent.getActivity(activity, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT)

                        val builder = Notification.Builder(activity)
                            .setContentTitle(title)
                            .setContentText(desc)
                            .setSmallIcon(R.drawable.wear_notification)
                            .setContentIntent(pendingIntent)
                            .setOngoing(true)
                        builder.setColor(activity.getColor(R.color.theme22))
                        activity.trackingNotification = builder.build()
                        val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        // Notification id 1 must match the id cancelled in the stop branch below.
                        notificationManager.notify(1, activity.trackingNotification)
                    } else if (call.method == "stop" && activity.trackingNotification != null) {
                        (activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                            .cancel(1)
                        activity.trackingNotification = null
                    }
                }
                // Channel 1 replies success to every call, including unknown methods and repeated
                // start or stop.
                return result.success(null)
            }
            else -> {
                // Writes here do not wait for delivery: the reply is sent as soon as putDataItem
                // is called.
                when (call.method) {
                    "getWatchAlive" -> return result.success(activity.watchAliveTick)
                    "postAlive" -> {
                        // A Long publishes the tick under /alive/mobile, and null deletes that
                        // exact path on every node through the * authority and FILTER_LITERAL; any
                        // other type does nothing but still gets a success reply.
                        when (val content = call.arguments) {
                            is Long -> Wearable.getDataClient(activity).putDataItem(activity.buildDataMapRequest(mapOf<String, Long?>("tick" to content), "/alive/mobile").asPutDataRequest())
                            null -> Wearable.getDataClient(activity).deleteDataItems(Uri.Builder().scheme("wear").path("/alive/mobile").authority("*").build(), DataClient.FILTER_LITERAL)
                            else -> {}
                        }

                        return result.success(null)
                    }
                    "postMapDetails" -> when (val content = call.arguments) {
                        is Map<*, *> -> {
                            // The whole argument map goes through buildDataMapRequest and is
                            // written as the item at /map/current.
                            Wearable.getDataClient(activity).putDataItem(activity.buildDataMapRequest(content, "/map/current").asPutDataRequest())

                            return result.success(null)
                        }
                        else -> {}
                    }
                    "postCurrentPosition" -> when (val content = call.arguments) {
                        is Map<*, *> -> {
                            Wearable.getDataClient(activity).putDataItem(activity.buildDataMapRequest(content, "/map/center").asPutDataRequest())

                            return result.success(null)
                        }
                        else -> {}
                    }
                    "clearTargets" -> {
                        // Everything under /target/ on any node is removed, and the reply waits
                        // until the delete task completes, whether it succeeds or fails; the early
                        // return keeps the error reply below from running.
                        Wearable.getDataClient(activity)
                            .deleteDataItems(Uri.Builder().scheme("wear").path("/target/").authority("*").build(), DataClient.FILTER_PREFIX)
                            .addOnCompleteListener { result.success(null) }

                        return
                    }
                    "postTarget" -> when (val content = call.arguments) {
                        is Map<*, *> -> {
                            // The item path uses the map's id entry; a missing id gives the path
                            // /target/null through string templating.
                            Wearable.getDataClient(activity).putDataItem(activity.buildDataMapRequest(content, "/target/${content["id"]}").asPutDataRequest())

                            return result.success(null)
                        }
                        else -> {}
                    }
                    "postDeleteTarget" -> when (val id = call.arguments) {
                        is String -> {
                            // FILTER_PREFIX removes /target/<id> and every path that starts with
                            // it, so deleting id 1 also matches /target/12.
                            Wearable.getDataClient(activity)
                                .deleteDataItems(Uri.Builder().scheme("wear").path("/target/$id").authority("*").build(), DataClient.FILTER_PREFIX)
                                .addOnCompleteListener { result.success(null) }

                            return
                        }
                        else -> {}
                    }
                    "postFollowingTarget" -> when (val target = call.arguments) {
                        // null clears the followed target by writing an empty string, not by
                        // deleting the item.
                        null, is String -> {
                            val request = PutDataMapRequest.create("/map/following")
                            request.dataMap.putString("target", target ?: "")
                            Wearable.getDataClient(activity).putDataItem(request.asPutDataRequest())
                            return result.success(null)
                        }
                        else -> {}
                    }
                    else -> {}
                }
                // Same error reply as channel 0, for unknown methods or arguments of a type that
                // is not accepted.
                return result.error("Unknown method for the channel", call.method, null)
            }
        }
    }
}
