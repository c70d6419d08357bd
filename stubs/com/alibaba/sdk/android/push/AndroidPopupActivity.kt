// Stand-in for the push SDK's AndroidPopupActivity, which no registry here serves. As it is
// created it reads the intent that started it and calls exactly one of its three callbacks.
// The intent's form, a notification click:
//   extras "title" and "summary" (strings) and "extraMap" (a JSON object of string values).
// - any of the three present, extraMap absent or a JSON object: onSysNoticeOpened(title, summary, extraMap)
// - none of the three: onNotPushData(intent)
// - an extraMap that is not a JSON object: onParseFailed(intent)
package com.alibaba.sdk.android.push

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import org.json.JSONException
import org.json.JSONObject

abstract class AndroidPopupActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent?.extras
        if (extras == null || listOf("title", "summary", "extraMap").none { extras.containsKey(it) }) {
            onNotPushData(intent)
            return
        }
        val extraMap = try {
            extras.getString("extraMap")?.let { json ->
                val obj = JSONObject(json)
                obj.keys().asSequence().associateWith { obj.getString(it) }
            }
        } catch (e: JSONException) {
            onParseFailed(intent)
            return
        }
        onSysNoticeOpened(extras.getString("title"), extras.getString("summary"), extraMap)
    }

    protected abstract fun onSysNoticeOpened(title: String?, content: String?, extraMap: Map<String, String>?)

    protected abstract fun onNotPushData(notPushIntent: Intent?)

    protected abstract fun onParseFailed(intent: Intent?)
}
