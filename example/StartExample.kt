// The start. Robolectric plays Android, the data layer stand-in plays the watch (one connected node whose
// /alive/watch item holds a tick), and this plays the Dart side: it sends the calls of the file that
// -Dcalls names, one a line (channel, method, JSON argument), and prints what comes back.
package fi.tracker.trabbent

import android.app.Application
import android.os.Build

import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.PutDataMapRequest

import java.io.File

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowStatFs

/** Plays Android's part for the app's service: starts the one that the app asks for, and destroys it once stopped. */
class ServiceHost(private val app: Application) {
    /**
     * The controller of the service last started and not yet stopped, or null.
     */
    private var service: ServiceController<BackgroundLocationService>? = null

    /**
     * Call after every step that may start or stop the service. It takes the app's next start
     * request and then its next stop request. So a start and a stop in one step create the
     * service, run onStartCommand with startId 1, and then destroy it.
     */
    fun run() {
        shadowOf(app).nextStartedService?.let {
            service = Robolectric.buildService(BackgroundLocationService::class.java, it).create().startCommand(0, 1)
        }
        shadowOf(app).nextStoppedService?.let {
            service?.destroy()
            service = null
        }
    }
}

/** Puts an item as the watch. */
fun watchPuts(path: String, values: Map<String, Any?>) =
    DataClient("watch").putDataItem(PutDataMapRequest.create(path).apply { dataMap.values.putAll(values) })

/** A JSON value as Flutter's codec hands it on: maps, lists, Int or Long, and null. */
fun fromJson(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
    is JSONArray -> List(value.length()) { fromJson(value.get(it)) }
    // JSONObject.NULL is an object, not null, so it is turned into Kotlin null here.
    JSONObject.NULL -> null
    else -> value
}

@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        // The watch node and its tick must exist before the activity is built, because onCreate
        // asks for the watch and the capability task here answers at once.
        CapabilityClient.nodes["watch"] = setOf(Node("watch"))
        watchPuts("/alive/watch", mapOf("tick" to 1234L))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val engine = activity.engine
        val services = ServiceHost(activity.application)
        // Prints each call the app made to the Dart side and then clears the list, so no call is
        // printed twice.
        val printCallsToDart = { engine.callsToDart.onEach { println("  to Dart: ${it.method} ${it.arguments}") }.clear() }
        println("Android ${Build.VERSION.SDK_INT}, MainActivity started")
        printCallsToDart()
        for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
            // Limit 3 keeps a JSON argument with spaces whole; each line needs at least a channel
            // and a method.
            val words = line.split(" ", limit = 3)
            val (channel, method) = words
            // With no third word the argument is null; "tracking start {"title":"Walk"}" gives
            // mapOf("title" to "Walk").
            val argument = fromJson(words.getOrNull(2)?.let { JSONTokener(it).nextValue() })
            println("> $line")
            if (method == "diskFreeSpace") {
                // StatFs is given the path's real usable space in 4096-byte blocks, e.g. 8 GiB
                // gives 2097152; the argument must be a String.
                File(argument as String).let { ShadowStatFs.registerStats(it, 0, 0, (it.usableSpace / 4096).toInt()) }
            }
            when (method) {
                "listen" -> engine.listen(channel) { println("  event: $it") }
                "cancel" -> engine.cancel(channel)
                else -> engine.send(channel, method, argument).let { println("  " + (it.error?.let { e -> "error: $e" } ?: "reply: ${it.value}")) }
            }
            // Carries out the service start or stop that the call asked for, before the calls to
            // Dart are printed.
            services.run()
            printCallsToDart()
        }
    }
}
