/*
 * Pins the rules under the jobs by calling PendingPushLaunchStore and RawPushDataCapture directly.
 * The saved helper pairs saveFromIntent with consume, so each check sees what one intent leaves
 * for Flutter, or null when nothing was kept.
 */
package com.peltero.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules the jobs rest on: what counts as a push, what wins, how data is kept and read back. */
@RunWith(RobolectricTestRunner::class)
class PushRulesTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun clearState() {
        PendingPushLaunchStore.clear()
        RawPushDataCapture.clear(context)
    }

    private fun saved(intent: Intent): Map<String, Any?>? {
        PendingPushLaunchStore.saveFromIntent(intent)
        return PendingPushLaunchStore.consume()
    }

    @Test
    fun storeTakesAPushByItsDataActionExtraKeyOrExtraValue() {
        // A data URI alone is enough, and its string is kept as given, uppercase scheme included.
        assertEquals("AGOO://x", saved(Intent().setData(Uri.parse("AGOO://x")))?.get("__intent_data"))
        val opened = Intent("com.alibaba.push2.action.NOTIFICATION_OPENED").putExtra("n", 1)
        // An action with one extra counts, and the action string is copied under __intent_action.
        assertEquals(mapOf("__source" to "android_launch_intent", "__intent_action" to opened.action, "n" to 1), saved(opened))
        // With no data or action, the extra's key in one case and its JSON value in the other let
        // the intent through.
        assertEquals("o9", saved(Intent().putExtra("aliyun_order", "o9"))?.get("aliyun_order"))
        assertEquals("""{"path":"/a"}""", saved(Intent().putExtra("payload", """{"path":"/a"}"""))?.get("payload"))
    }

    @Test
    fun storeDropsAPlainLaunchAndAPushWithNoExtrasOrData() {
        // ACTION_MAIN with an ordinary extra is dropped, and so is the push action with no extras
        // and no data.
        assertNull(saved(Intent(Intent.ACTION_MAIN).putExtra("theme", "dark")))
        assertNull(saved(Intent("com.alibaba.push2.action.NOTIFICATION_OPENED")))
    }

    @Test
    fun laterKeysWinWhenTheyCollide() {
        // Extras land after the markers, so an extra named __source overwrites
        // android_launch_intent.
        assertEquals("spoof", saved(Intent().putExtra("msgId", "m1").putExtra("__source", "spoof"))?.get("__source"))
        // An extraMap title overwrites the title argument, and a null summary leaves no summary
        // key.
        PendingPushLaunchStore.saveFromPopupCallback("Title", null, mapOf("title" to "Extra"))
        assertEquals(mapOf("__source" to "android_popup_callback", "title" to "Extra"), PendingPushLaunchStore.consume())
    }

    @Test
    fun nestedBundlesAndArraysBecomeMapsAndLists() {
        // A nested Bundle becomes a Map and a String array becomes a List, both in the stored
        // payload and in the raw capture.
        val intent = Intent().putExtra("msgId", "m1")
            .putExtra("extra", Bundle().apply { putString("path", "/a") })
            .putExtra("tags", arrayOf("x", "y"))
        val payload = saved(intent)!!
        assertEquals(mapOf("path" to "/a"), payload["extra"])
        assertEquals(listOf("x", "y"), payload["tags"])
        RawPushDataCapture.captureFromIntent(context, intent, "test")
        val raw = RawPushDataCapture.getLastRawData(context)!!
        assertEquals(mapOf("path" to "/a"), raw["extra"])
        assertEquals(listOf("x", "y"), raw["tags"])
    }

    @Test
    fun traceKeepsTheLastTwelveCaptures() {
        // With thirteen captures, stage1 is dropped and the rest stay oldest first.
        for (i in 1..13) RawPushDataCapture.captureFromIntent(context, Intent().putExtra("msgId", "m$i"), "stage$i")
        val stages = RawPushDataCapture.getTrace(context).map { it["__capture_stage"] }
        assertEquals((2..13).map { "stage$it" }, stages)
    }

    @Test
    fun rawDataAndTraceAreReadBackFromStorageOnceMemoryIsEmpty() {
        RawPushDataCapture.captureFromIntent(context, Intent().putExtra("msgId", "m1"), "stage1")
        // The JSON strings are copied, the capture is cleared, and the strings are written back.
        // This leaves storage filled while memory is empty, so the reads must parse storage.
        val stored = prefs().all
        RawPushDataCapture.clear(context)
        prefs().edit().putString("raw_push_extras", stored["raw_push_extras"] as String)
            .putString("raw_push_trace", stored["raw_push_trace"] as String).commit()

        assertEquals("m1", RawPushDataCapture.getLastRawData(context)?.get("msgId"))
        assertEquals(listOf("stage1"), RawPushDataCapture.getTrace(context).map { it["__capture_stage"] })
    }

    @Test
    fun corruptStoredJsonReadsAsNothing() {
        // Unparseable JSON reads as null data and an empty trace, not as an exception.
        prefs().edit().putString("raw_push_extras", "{oops").putString("raw_push_trace", "[oops").commit()
        assertNull(RawPushDataCapture.getLastRawData(context))
        assertEquals(emptyList<Any>(), RawPushDataCapture.getTrace(context))
    }

    @Test
    fun popupWithNoPushDataOrAnUnreadableExtraMapStoresNothingAndStillOpensMain() {
        // One intent is empty and the other has a non-JSON extraMap; neither saves a payload, yet
        // both start MainActivity and finish.
        for (intent in listOf(Intent(), Intent().putExtra("title", "T").putExtra("extraMap", "not json"))) {
            val popup = Robolectric.buildActivity(PopupPushActivity::class.java, intent).setup().get()
            assertNull(PendingPushLaunchStore.consume())
            assertEquals(MainActivity::class.java.name, shadowOf(popup).nextStartedActivity.component?.className)
            assertTrue(popup.isFinishing)
        }
    }

    private fun prefs() = context.getSharedPreferences("raw_push_capture", Context.MODE_PRIVATE)
}
