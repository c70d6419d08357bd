package com.peltero.app

import android.content.Intent
import android.util.Log
import com.alibaba.sdk.android.push.AndroidPopupActivity

/**
 * 弹窗推送回调 Activity。
 *
 * 继承自阿里云 SDK 的 {@link AndroidPopupActivity}，接收推送通知点击回调，
 * 处理后拉起 {@link MainActivity} 并关闭自身。
 *
 * ## 回调行为
 * - `onSysNoticeOpened(title, content, extraMap)`: 捕获原始数据（{@link RawPushDataCapture}），
 *   保存到 {@link PendingPushLaunchStore}，然后调用 {@link #navigateToMain()}
 * - `onNotPushData(notPushIntent)`: 记录日志后调用 {@link #navigateToMain()}
 * - `onParseFailed(intent)`: 记录日志后调用 {@link #navigateToMain()}
 */
class PopupPushActivity : AndroidPopupActivity() {
    private val logTag = "PushPopup"

    /**
     * 系统通知被点击后回调。
     *
     * @param title 系统通知标题
     * @param content 系统通知正文
     * @param extraMap 推送携带的额外字段
     *
     * 执行顺序：
     * 1. 捕获原始数据（调试用）
     * 2. 将 title/content/extraMap 合并写入 [PendingPushLaunchStore]
     * 3. 调用 navigateToMain() 拉起 MainActivity
     */
    override fun onSysNoticeOpened(title: String?, content: String?, extraMap: Map<String, String>?) {
        Log.i(logTag, "onSysNoticeOpened title=$title, content=$content, extraMap=$extraMap")

        // 捕获原始推送数据
        RawPushDataCapture.captureFromIntent(this, intent, "PopupPushActivity.onSysNoticeOpened")

        // 保存到 PendingPushLaunchStore，供 Flutter 层通过 MethodChannel 取用
        PendingPushLaunchStore.saveFromPopupCallback(title, content, extraMap, "android_popup_callback")

        // The save must happen before navigating. The intent built in navigateToMain has no
        // action, data or extras, so MainActivity's saveFromIntent returns early and leaves this
        // payload pending.
        navigateToMain()
    }

    /**
     * 非推送数据回调：记录日志后拉起 MainActivity。
     */
    override fun onNotPushData(notPushIntent: Intent?) {
        Log.i(logTag, "onNotPushData action=${notPushIntent?.action}, data=${notPushIntent?.dataString}")
        navigateToMain()
    }

    /**
     * 解析失败回调：记录日志后拉起 MainActivity。
     */
    override fun onParseFailed(intent: Intent?) {
        Log.w(logTag, "onParseFailed, forwarding to main")
        navigateToMain()
    }

    /**
     * 用 FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP 拉起 [MainActivity].
     * 若 MainActivity 实例已存在于栈顶，则触发其 {@link MainActivity#onNewIntent}；
     * 否则创建新实例并触发 onCreate.
     *
     * 关闭自身并取消过渡动画，避免闪现。
     */
    private fun navigateToMain() {
        val mainIntent = Intent(this, MainActivity::class.java).apply {
            // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity receives onNewIntent instead
            // of being recreated. Activities above it in the task are cleared.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        Log.i(logTag, "navigateToMain")
        startActivity(mainIntent)
        // Called right after startActivity so the switch runs with no animation.
        overridePendingTransition(0, 0)
        // Finishing keeps this activity out of the back stack. Every callback path ends here.
        finish()
    }
}
