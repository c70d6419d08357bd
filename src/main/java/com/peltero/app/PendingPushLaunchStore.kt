package com.peltero.app

import android.content.Intent
import android.os.Bundle

/**
 * Pending Push Launch Store
 *
 * Android 原生端的推送数据暂存层，缓存推送点击场景下的数据，供 Flutter 层通过 MethodChannel 获取。
 *
 * 数据来源：
 * - PopupPushActivity.onSysNoticeOpened → saveFromPopupCallback
 * - MainActivity 启动 / onNewIntent → saveFromIntent
 *
 * 核心特性：
 * - 使用 @Volatile 确保多线程可见性
 * - 仅保存一条数据，新数据覆盖旧数据
 * - 双源支持：支持 Intent 启动和弹窗回调两种来源
 * - 智能过滤：通过多维度特征识别真正的推送数据
 */
object PendingPushLaunchStore {
    // 用于标记推送数据来源的键值
    // Flutter 层可通过该键值判断数据是从什么途径传入的
    private const val SOURCE_KEY = "__source"    // 标记数据来源（android_launch_intent 或 android_popup_callback）
    private const val ACTION_KEY = "__intent_action"  // 存储原始 Intent 的 action 信息
    private const val DATA_KEY = "__intent_data"   // 存储原始 Intent 的 data URI

    // 应用存活期间缓存的单个推送数据（覆写策略）
    // 每条新推送会覆盖旧数据
    @Volatile
    private var pendingPayload: HashMap<String, Any?>? = null

    /**
     * 从 Intent 启动数据中提取推送信息保存
     *
     * 场景：用户点击系统通知栏或推送，应用被系统启动
     * 操作：若 Intent 看起来是推送启动，将其携带的数据保存（覆盖旧数据）
     *
     * @param intent 应用启动时接收到的 Intent
     * @param source 数据来源标记（通常为 "android_launch_intent"）
     */
    fun saveFromIntent(intent: Intent?, source: String = "android_launch_intent") {
        val payload = buildPayload(intent, source) ?: return
        // Only a payload recognised as a push replaces the pending one. A plain launch intent
        // returns early and keeps an earlier popup payload in place.
        pendingPayload = payload
    }

    /**
     * 从阿里推送 SDK 的弹窗回调中保存推送数据
     *
     * 场景：阿里推送 SDK 通过 AndroidPopupActivity 回调通知推送内容
     *
     * @param title 推送标题
     * @param content 推送内容
     * @param extraMap 推送携带的额外数据
     * @param source 数据来源标记（通常为 "android_popup_callback"）
     */
    fun saveFromPopupCallback(title: String?, content: String?, extraMap: Map<String, String>?, source: String = "android_popup_callback") {
        val payload = hashMapOf<String, Any?>(SOURCE_KEY to source)

        if (!title.isNullOrEmpty()) payload["title"] = title
        if (!content.isNullOrEmpty()) payload["summary"] = content

        // 合并推送携带的 extraMap
        if (extraMap != null && extraMap.isNotEmpty()) {
            // putAll runs after title, summary and __source are set, so an extraMap key named
            // "title", "summary" or "__source" overwrites them.
            payload.putAll(extraMap)
        }

        pendingPayload = payload
    }

    /**
     * 消费暂存的推送数据，执行"获取并清空"操作
     *
     * 消费后 pendingPayload 置为 null，避免重复处理同一条推送数据。
     *
     * @return 暂存的推送数据；如果没有数据返回 null
     */
    fun consume(): HashMap<String, Any?>? {
        // Read-and-clear: the first caller gets the payload, and any later caller gets null until
        // the next save.
        val item = pendingPayload
        pendingPayload = null
        return item
    }

    /**
     * 清空暂存的推送数据
     */
    fun clear() {
        pendingPayload = null
    }

    private fun buildPayload(intent: Intent?, source: String): HashMap<String, Any?>? {
        if (intent == null) return null

        val extrasMap = bundleToMap(intent.extras)
        val intentData = intent.dataString
        val intentAction = intent.action

        // 检测是否为推送启动事件，过滤非推送启动
        val isPushLaunch = looksLikePushIntent(extrasMap, intentData, intentAction)
        if (!isPushLaunch) return null

        // Even a recognised push is dropped when it carries no extras and no data, for example the
        // open action alone.
        if (extrasMap.isNullOrEmpty() && intentData.isNullOrEmpty()) return null

        val payload = hashMapOf<String, Any?>(SOURCE_KEY to source)
        if (!intentAction.isNullOrEmpty()) payload[ACTION_KEY] = intentAction
        if (!intentData.isNullOrEmpty()) payload[DATA_KEY] = intentData

        if (extrasMap != null) {
            // Extras go in last, so an extra keyed "__source", "__intent_action" or
            // "__intent_data" replaces the marker set above.
            payload.putAll(extrasMap)
        }

        return payload
    }

    /**
     * 多维度特征识别推送启动事件
     *
     * 识别规则（按优先级）：
     * 1. URI Scheme 检测：agoo:// 开头的 data
     * 2. Action 检测：com.alibaba.push2.action.NOTIFICATION_OPENED
     * 3. Extras 特征检测：key 含 aliyun 或为特定字段，或 value 含特定标记
     *
     * @param extrasMap Intent 的 extras 转换后的 Map 对象
     * @param dataString Intent 的 data 字段字符串（包含 URI）
     * @param action Intent 的 action 字段
     * @return true 表示这是一个推送启动事件，false 表示其他类型的启动
     */
    private fun looksLikePushIntent(extrasMap: HashMap<String, Any?>?, dataString: String?, action: String?): Boolean {
        // All comparisons are case-insensitive. A null data string becomes "" and never matches
        // the scheme check.
        val dataLower = dataString.orEmpty().lowercase()

        // 条件 1：URI Scheme 为 agoo:// 识别为推送，无条件接受
        if (dataLower.startsWith("agoo://")) return true

        // 条件 2：Action 为推送打开 action，无条件接受
        if (action == "com.alibaba.push2.action.NOTIFICATION_OPENED") return true

        // 条件 3：检查 extras 中是否包含推送的特征 key 或字段
        if (!extrasMap.isNullOrEmpty()) {
            for ((key, value) in extrasMap) {
                val keyLower = key.lowercase()
                // The value is matched on its string form. A JSON string extra such as
                // {"path":"/a"} matches through "\"path\"" even when its key is neutral.
                val valueLower = value?.toString()?.lowercase().orEmpty()

                // 检查是否包含 aliyun 关键字或 json 字段标记
                if (keyLower.contains("aliyun")
                    || keyLower == "extraMap".lowercase()
                    || keyLower == "extra"
                    || keyLower == "path"
                    || keyLower == "urlpath"
                    || keyLower == "url"
                    || keyLower == "hl"
                    || keyLower == "messageid"
                    || keyLower == "msgid"
                    || valueLower.contains("_aliyun_notification")
                    || valueLower.contains("\"hl\"")
                    || valueLower.contains("\"path\"")
                ) {
                    // Any single matching entry is enough, so HashMap iteration order does not
                    // change the result.
                    return true
                }
            }
        }

        return false
    }

    /**
     * 递归地将 Android Bundle 对象转换为 HashMap
     *
     * 递归处理：如果 Bundle 的值仍是 Bundle，会递归转换
     *
     * @param bundle Intent 中的 Bundle 对象
     * @return 转换后的 HashMap 对象，如果输入为 null 或空返回 null
     */
    private fun bundleToMap(bundle: Bundle?): HashMap<String, Any?>? {
        // An empty bundle yields null rather than an empty map, so callers only need
        // isNullOrEmpty.
        if (bundle == null || bundle.isEmpty) return null
        val result = HashMap<String, Any?>()
        for (key in bundle.keySet()) {
            @Suppress("DEPRECATION")  // Bundle.get 已被标记为 deprecated
            result[key] = toSerializable(bundle.get(key))
        }
        return result
    }

    /**
     * 将任意类型的值转换为可序列化的 Object
     *
     * 转换策略（按优先级）：
     * 1. null → null（保留 null）
     * 2. Bundle → 递归调用 bundleToMap
     * 3. Array / List → 逐元素递归转换
     * 4. Boolean / Int / Long / Double / Float / String → 原样返回
     * 5. 其他类型 → 转换为 String（可能丢失类型信息）
     *
     * @param value 任意类型的值
     * @return 可序列化的 Object（基本类型、String、Map、List 或 null）
     */
    private fun toSerializable(value: Any?): Any? {
        // Primitive arrays such as IntArray are not Array<*>, and Short, Byte and Char are not
        // listed, so all of these take the else branch as strings.
        return when (value) {
            null -> null
            is Bundle -> bundleToMap(value)
            is Array<*> -> value.map { toSerializable(it) }           // 逐元素递归处理数组
            is List<*> -> value.map { toSerializable(it) }            // 逐元素递归处理列表
            is Boolean, is Int, is Long, is Double, is Float, is String -> value  // 基本类型直接返回
            else -> value.toString()                                  // 其他类型转 String（避免序列化失败）
        }
    }
}
