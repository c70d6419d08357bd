package com.peltero.app

import android.content.Intent
import android.os.Bundle
import android.util.Log
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * 主 Activity，作为 Flutter 宿主。
 *
 * - 在 onCreate / onNewIntent 中捕获原始推送数据，并保存启动 Intent 携带的 launch push
 * - 通过 {@link #configureFlutterEngine} 建立 MethodChannel `com.peltero.app/push_launch`，暴露以下方法：
 *   - consumePendingLaunchPush: 读取并清除暂存的 launch push
 *   - clearPendingLaunchPush: 清除暂存的 launch push
 *   - getOriginalLaunchPushData: 读取原始推送数据（不删除）
 *   - clearOriginalLaunchPushData: 清除原始推送数据
 *   - getOriginalLaunchPushTrace: 读取推送捕获轨迹
 */
class MainActivity : FlutterActivity() {

    private val pushLaunchChannel = "com.peltero.app/push_launch"
    private val logTag = "PushMain"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 捕获原始推送数据（如果有）
        RawPushDataCapture.captureFromIntent(this, intent, "MainActivity.onCreate")
        // 保存启动时携带的 launch push 到内存（后写入者覆盖先前数据）
        // A recreated activity (savedInstanceState set) gets its original intent again, which was
        // already kept, so it is not kept a second time.
        if (savedInstanceState == null) PendingPushLaunchStore.saveFromIntent(intent, "android_launch_intent")
        Log.i(logTag, "onCreate action=${intent?.action}, data=${intent?.dataString}, extras=${extrasToLog(intent?.extras)}")
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, pushLaunchChannel)
        // Each call answers exactly once. consumePendingLaunchPush returns null when nothing is
        // pending, and a second consume after a successful one also returns null.
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "consumePendingLaunchPush" -> result.success(PendingPushLaunchStore.consume())
                "clearPendingLaunchPush" -> {
                    PendingPushLaunchStore.clear()
                    result.success(null)
                }

                "getOriginalLaunchPushData" -> result.success(RawPushDataCapture.getLastRawData(this))
                "clearOriginalLaunchPushData" -> {
                    RawPushDataCapture.clear(this)
                    result.success(null)
                }

                "getOriginalLaunchPushTrace" -> result.success(RawPushDataCapture.getTrace(this))
                else -> result.notImplemented()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replace the stored intent so later getIntent() calls return this delivery rather than
        // the original launch intent.
        setIntent(intent)
        // 捕获原始推送数据（如果有）
        RawPushDataCapture.captureFromIntent(this, intent, "MainActivity.onNewIntent")
        // 保存新 intent 中的 launch push（后写入者覆盖先前数据）
        PendingPushLaunchStore.saveFromIntent(intent, "android_launch_intent")
        Log.i(logTag, "onNewIntent action=${intent.action}, data=${intent.dataString}, extras=${extrasToLog(intent.extras)}")
    }

    /** 将 Bundle 转换为可读的 Map 字符串，用于日志输出 */
    private fun extrasToLog(extras: Bundle?): String {
        // A null or empty Bundle logs as "{}", so null and empty extras read the same in logs.
        if (extras == null || extras.isEmpty) return "{}"
        val map = mutableMapOf<String, Any?>()
        extras.keySet().forEach { key ->
            map[key] = extras.get(key)
        }
        return map.toString()
    }
}
