// Stand-in for the Flutter engine (see io.flutter.plugin.common): it holds the channels' handlers by name, and
// lets the Dart side call, listen and see the calls made to it.
package io.flutter.embedding.engine

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Takes no Context and runs no Dart, unlike Flutter's FlutterEngine; calls reach the handlers
 * directly.
 */
class FlutterEngine {
    val methodHandlers = mutableMapOf<String, MethodChannel.MethodCallHandler?>()
    val streamHandlers = mutableMapOf<String, EventChannel.StreamHandler?>()
    val callsToDart = mutableListOf<MethodCall>()

    fun send(channel: String, method: String, arguments: Any?): Reply =
        Reply().also { methodHandlers.getValue(channel)!!.onMethodCall(MethodCall(method, arguments), it) }

    fun listen(channel: String, events: EventChannel.EventSink) = streamHandlers.getValue(channel)!!.onListen(null, events)

    fun cancel(channel: String) = streamHandlers.getValue(channel)!!.onCancel(null)

    /** The reply that a handler gave to one call. */
    class Reply : MethodChannel.Result {
        var replied = false
        var value: Any? = null
        var error: String? = null

        override fun success(result: Any?) {
            replied = true
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            replied = true
            error = errorCode
        }
    }
}
