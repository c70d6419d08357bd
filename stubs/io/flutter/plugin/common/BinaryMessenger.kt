// Stand-in for the Flutter embedding's messenger: it keeps the handler set on each named channel
// and carries the Flutter side's method calls to it, with no codec or Dart side in between.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        handlers[channel] = handler
    }

    /** The Flutter side's call on [channel]: answered by its handler, or notImplemented with none. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        handler.onMethodCall(call, result)
    }
}
