// Stand-in for the Flutter embedding's MethodChannel: a named channel on a messenger, whose
// handler answers the Flutter side's calls through a Result.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.setHandler(name, handler)
    }
}
