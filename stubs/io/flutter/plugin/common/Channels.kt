// Stand-in for the Flutter engine's platform channels, which no registry serves: the Dart side's calls,
// replies and events pass as plain objects, with no codec, and the engine is the channels' messenger.
package io.flutter.plugin.common

import io.flutter.embedding.engine.FlutterEngine

/** A call from the Dart side: the [method] name and its [arguments]. */
class MethodCall(val method: String, val arguments: Any?)

/** The method channel [name] of [messenger]. */
class MethodChannel(private val messenger: FlutterEngine, private val name: String) {
    /** Handles the calls that come from the Dart side. */
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /** The reply to one call: [success] or [error]. */
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.methodHandlers[name] = handler
    }

    /** Calls the Dart side. */
    fun invokeMethod(method: String, arguments: Any?, callback: Result?) {
        // Only records the call and never answers the callback, whereas Flutter passes the Dart
        // side's reply to it.
        messenger.callsToDart.add(MethodCall(method, arguments))
    }
}

/** The event channel [name] of [messenger]. */
class EventChannel(private val messenger: FlutterEngine, private val name: String) {
    /** Sends the events of one stream. */
    fun interface EventSink {
        fun success(event: Any?)
    }

    /** Starts a stream when the Dart side listens, and ends it when the Dart side cancels. */
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        messenger.streamHandlers[name] = handler
    }
}
