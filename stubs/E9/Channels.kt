// Stand-in for the Flutter engine's platform channels, which no registry serves: the Dart side's calls,
// replies and events pass as plain objects, with no codec.
package E9

import D9.r_2

/** A method call: [a] the method name, [b] its arguments. */
class m_2(val a: String, val b: Any?)

/** Handles the calls that come from the Dart side. */
interface n_2 {
    fun onMethodCall(call: m_2, result: o_2)
}

/** A reply: [a] with success, [c] with an error. */
interface o_2 {
    fun a(value: Any?)
    fun c(code: String, message: String?, details: Any?)
}

/** An event sink: [c] sends one event. */
fun interface g {
    fun c(event: Any?)
}

/** A stream handler: [b] starts the stream, [a] cancels it. */
interface h_2 {
    fun a(arguments: Any?)
    fun b(arguments: Any?, events: g?)
}

/** A named method channel of [engine]: [handler] takes the calls from Dart, [a] calls the Dart side. */
class p_2(private val engine: FlutterEngine, name: String) {
    var handler: n_2? = null

    init {
        engine.methodChannels[name] = this
    }

    fun a(method: String, arguments: Any?, callback: o_2?) {
        engine.callsToDart.add(m_2(method, arguments))
    }
}

/** The engine: holds the channels by name, and lets the Dart side call, listen and see the calls made to it. */
class FlutterEngine {
    val methodChannels = mutableMapOf<String, p_2>()
    val eventChannels = mutableMapOf<String, h_2>()
    val callsToDart = mutableListOf<m_2>()

    fun send(channel: String, method: String, arguments: Any?): r_2 =
        r_2().also { methodChannels.getValue(channel).handler!!.onMethodCall(m_2(method, arguments), it) }

    fun listen(channel: String, events: g) = eventChannels.getValue(channel).b(null, events)

    fun cancel(channel: String) = eventChannels.getValue(channel).a(null)
}
