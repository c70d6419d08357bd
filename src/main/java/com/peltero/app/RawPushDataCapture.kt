/*
 * Records push-related intents for later inspection. Each capture turns an intent's action, data,
 * type, component, flags, time and extras into one map. The map is kept in memory as the latest
 * capture and is also appended to a trace of recent captures. Both are written to
 * SharedPreferences as JSON so they outlast the process. Reads check the in-memory copy first and
 * fall back to the stored JSON, and clear removes both copies.
 */
package com.peltero.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * 推送原始数据捕获器（带持久化）
 *
 * 三重捕获机制：
 *  1. 内存缓存 – 最快，进程内可靠
 *  2. SharedPreferences – 持久化存储，进程死亡后数据不丢失
 *  3. 追踪轨迹 (trace) – 记录最近若干次捕获的数据
 */
object RawPushDataCapture {
    private const val PREFS_NAME = "raw_push_capture"
    private const val KEY_RAW_EXTRAS = "raw_push_extras"
    private const val KEY_TRACE = "raw_push_trace"
    private const val KEY_CAPTURE_TIME = "capture_time"
    private const val TAG = "RawPushCapture"
    /**
     * The trace keeps only the newest entries: 12 stored plus one new make 13, and takeLast(12)
     * drops the oldest.
     */
    private const val MAX_TRACE_SIZE = 12

    // 内存缓存快速访问
    @Volatile private var lastRawExtras: Map<String, Any?>? = null
    /**
     * A null here means the trace has not been loaded yet; getTrace then reads it from prefs and
     * caches it here.
     */
    @Volatile private var lastTrace: List<Map<String, Any?>>? = null

    /**
     * 捕获原始推送数据，同时写入内存和 SharedPreferences
     *
     * @param context Android 上下文
     * @param intent  推送 Intent
     * @param stage   捕获阶段标识
     */
    fun captureFromIntent(context: Context, intent: Intent?, stage: String) {
        if (intent == null) return
        // An intent with no action, data or extras, such as the one PopupPushActivity forwards to
        // MainActivity, holds no push data and would replace the capture of the push itself.
        if (intent.action == null && intent.data == null && (intent.extras?.isEmpty ?: true)) return
        try {
            val data = buildCaptureMap(intent, stage)
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // The old trace is read from prefs, not from memory, so captures saved before the
            // process died still count toward the limit.
            val trace = (loadTraceFromPrefs(prefs) + data).takeLast(MAX_TRACE_SIZE)

            // 同时写入内存和 SharedPreferences
            lastRawExtras = data
            // Memory is updated before the prefs edit, so if JSON conversion below throws, memory
            // holds the new capture while prefs still hold the previous one.
            lastTrace = trace

            prefs.edit()
                .putString(KEY_RAW_EXTRAS, mapToJson(data).toString())
                .putString(KEY_TRACE, listToJson(trace).toString())
                .putLong(KEY_CAPTURE_TIME, data["__capture_timestamp_ms"] as Long)
                .apply()

            // The extras are converted a second time here only for the log line.
            val extraStr = intent.extras?.let { bundleToMap(it) } ?: emptyMap<String, Any?>()
            Log.i(TAG, "[$stage] 原始推送数据已捕获 action=${intent.action}, data=${intent.dataString}, extras=$extraStr, 字段数=${data.size}")
        } catch (e: Exception) {
            // Any failure is logged and swallowed, including a corrupt stored trace, so a capture
            // never throws to the activity.
            Log.e(TAG, "捕获原始推送数据失败: ${e.message}", e)
        }
    }

    /**
     * 获取最近一次捕获的原始推送数据
     *
     * 优先从内存读取，若进程已被杀则从 SharedPreferences 恢复
     *
     * @return 原始推送数据 Map，若无则返回 null
     */
    fun getLastRawData(context: Context): Map<String, Any?>? {
        // 优先内存
        lastRawExtras?.let { return it }
        // 回退到 SharedPreferences
        return try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // A missing key means nothing has been captured since install or since the last clear.
            val json = prefs.getString(KEY_RAW_EXTRAS, null) ?: return null
            jsonToMap(JSONObject(json))
        } catch (e: Exception) {
            Log.e(TAG, "读取原始推送数据失败: ${e.message}")
            // Unparsable stored JSON is reported as no data rather than an error.
            null
        }
    }

    /**
     * 获取推送轨迹
     *
     * 优先从内存读取，若进程已被杀则从 SharedPreferences 恢复
     */
    fun getTrace(context: Context): List<Map<String, Any?>> {
        // 优先内存
        lastTrace?.let { return it }
        // 回退到 SharedPreferences
        return try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // The loaded list is cached, so later calls skip the prefs read until clear or a new
            // capture.
            loadTraceFromPrefs(prefs).also { lastTrace = it }
        } catch (e: Exception) {
            Log.e(TAG, "读取原始推送轨迹失败: ${e.message}")
            emptyList()
        }
    }

    /**
     * 清除已捕获的原始推送数据（内存 + SharedPreferences）
     */
    fun clear(context: Context) {
        lastRawExtras = null
        lastTrace = null
        // apply writes asynchronously, while the memory fields above are reset at once.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .remove(KEY_RAW_EXTRAS)
            .remove(KEY_TRACE)
            .remove(KEY_CAPTURE_TIME)
            .apply()
    }

    // ===== 私有工具方法 =====

    private fun buildCaptureMap(intent: Intent, stage: String): Map<String, Any?> {
        return buildMap {
            put("__capture_stage", stage)
            put("__intent_action", intent.action)
            put("__intent_data", intent.dataString)
            put("__intent_type", intent.type)
            put("__intent_component", intent.component?.className)
            // Extras are added after these metadata keys, so an extra with the same name, such as
            // __intent_action, overwrites the metadata value.
            put("__intent_flags", intent.flags)
            put("__capture_timestamp_ms", System.currentTimeMillis())
            intent.extras?.let { bundle ->
                for (key in bundle.keySet()) {
                    @Suppress("DEPRECATION")
                    put(key, serializeValue(bundle.get(key)))
                }
            }
        }
    }

    /**
     * Nested Bundles become maps, and arrays and lists become lists. Any type not listed, such as
     * a Short or a Parcelable, becomes its toString text.
     */
    private fun serializeValue(value: Any?): Any? {
        return when (value) {
            null -> null
            is Bundle -> bundleToMap(value)
            is Array<*> -> value.map { serializeValue(it) }
            is List<*> -> value.map { serializeValue(it) }
            is Boolean, is Int, is Long, is Double, is Float, is String -> value
            else -> value.toString()
        }
    }

    private fun loadTraceFromPrefs(prefs: SharedPreferences): List<Map<String, Any?>> {
        val json = prefs.getString(KEY_TRACE, null) ?: return emptyList()
        // A corrupt string makes JSONArray throw; each caller catches it.
        val arr = JSONArray(json)
        val list = mutableListOf<Map<String, Any?>>()
        for (i in 0 until arr.length()) {
            val obj = arr.opt(i)
            // Entries that are not JSON objects are skipped rather than failing the whole load.
            if (obj is JSONObject) list.add(jsonToMap(obj))
        }
        return list
    }

    // ===== JSON 转换工具 =====

    private fun mapToJson(map: Map<String, Any?>): JSONObject {
        val obj = JSONObject()
        for ((key, value) in map) {
            obj.put(key, toJsonValue(value))
        }
        return obj
    }

    private fun listToJson(list: List<Map<String, Any?>>): JSONArray {
        val arr = JSONArray()
        for (item in list) {
            arr.put(mapToJson(item))
        }
        return arr
    }

    private fun toJsonValue(value: Any?): Any {
        return when (value) {
            null -> JSONObject.NULL
            is Map<*, *> -> {
                val obj = JSONObject()
                for ((k, v) in value) {
                    // Null map keys are dropped, because JSON object keys must be strings.
                    if (k != null) obj.put(k.toString(), toJsonValue(v))
                }
                obj
            }
            is List<*> -> {
                val arr = JSONArray()
                for (item in value) {
                    arr.put(toJsonValue(item))
                }
                arr
            }
            else -> value
        }
    }

    /**
     * Unlike the empty check at capture time, an empty Bundle here still yields an empty map.
     */
    private fun bundleToMap(bundle: Bundle): Map<String, Any?> {
        val result = mutableMapOf<String, Any?>()
        for (key in bundle.keySet()) {
            @Suppress("DEPRECATION")
            result[key] = serializeValue(bundle.get(key))
        }
        return result
    }

    private fun jsonToMap(json: JSONObject): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            map[key] = jsonToValue(json.get(key))
        }
        return map
    }

    private fun jsonToList(jsonArray: JSONArray): List<Any?> {
        val list = mutableListOf<Any?>()
        for (i in 0 until jsonArray.length()) {
            list.add(jsonToValue(jsonArray.get(i)))
        }
        return list
    }

    private fun jsonToValue(value: Any?): Any? {
        return when (value) {
            is JSONObject -> jsonToMap(value)
            is JSONArray -> jsonToList(value)
            // JSON nulls come back as Kotlin null, so null values survive the round trip through
            // prefs.
            JSONObject.NULL -> null
            else -> value
        }
    }
}
