package com.peltero.app

import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** What the Flutter side got back for one call: a value, or notImplemented. */
class Answer : MethodChannel.Result {
    var value: Any? = null
    var implemented = true

    override fun success(result: Any?) {
        value = result
    }

    override fun notImplemented() {
        implemented = false
    }

    override fun toString() = if (implemented) value.toString() else "not implemented"
}

/** The Flutter side's call of [method] on com.peltero.app/push_launch, through [activity]'s messenger. */
fun callPushLaunch(activity: FlutterActivity, method: String): Answer = Answer().also {
    activity.flutterEngine!!.dartExecutor.binaryMessenger
        .send("com.peltero.app/push_launch", MethodCall(method, null), it)
}
