/*
 * Drives each push-launch job end to end: activities are built from intents, the main looper is
 * advanced where the splash waits, and the push_launch channel is called through callPushLaunch.
 * The assertions pin the marker keys MainActivity adds to a payload and the rule that a payload is
 * handed to Flutter only once.
 */
package com.peltero.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** One test a job, through the activities as the app joins them and the channel as Flutter calls it. */
@RunWith(RobolectricTestRunner::class)
class PushLaunchJobsTest {

    @Before
    fun clearState() {
        // Both stores outlive a single activity, so without clearing them a payload left by one
        // test would be consumed by the next.
        PendingPushLaunchStore.clear()
        RawPushDataCapture.clear(RuntimeEnvironment.getApplication())
    }

    @Test
    fun splashShowsItsThemeAndForwardsTheLaunchIntentToMainAfterItsDelay() {
        val launch = pushIntent().setAction(Intent.ACTION_VIEW)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        // Before any time passes, the splash already shows LaunchTheme with one content child and
        // has started nothing yet.
        assertEquals(R.style.LaunchTheme, shadowOf(splash).callGetThemeResId())
        assertEquals(1, splash.findViewById<ViewGroup>(android.R.id.content)?.childCount)
        assertNull(shadowOf(splash).peekNextStartedActivity())

        // Advancing the main looper 150 ms fires the splash's delayed forward; a longer delay
        // would leave nextStartedActivity null below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))

        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertEquals(Intent.ACTION_VIEW, next.action)
        assertEquals("agoo://open?id=7", next.dataString)
        assertEquals("/orders/7", next.getStringExtra("path"))
        // The flags are compared exactly, so any further flag set by the splash fails here.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, next.flags)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun pushLaunchIsKeptForFlutterUntilConsumedOrCleared() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, pushIntent()).setup()
        var main = controller.get()
        // The first consume returns the launch intent as one flat map: the __source and
        // __intent_data markers beside each extra. The second consume returns null because
        // consuming empties the store.
        assertEquals(
            mapOf("__source" to "android_launch_intent", "__intent_data" to "agoo://open?id=7", "path" to "/orders/7", "msgId" to "m1"),
            callPushLaunch(main, "consumePendingLaunchPush").value,
        )
        assertNull(callPushLaunch(main, "consumePendingLaunchPush").value)

        // Recreated with its launch intent (a rotation, or a return after process death), the
        // activity does not keep the consumed push again.
        main = controller.recreate().get()
        assertNull(callPushLaunch(main, "consumePendingLaunchPush").value)

        // A new intent with only an msgId extra still counts as a push; with no data set,
        // __intent_data is absent.
        controller.newIntent(Intent().putExtra("msgId", "m2"))
        assertEquals(
            mapOf("__source" to "android_launch_intent", "msgId" to "m2"),
            callPushLaunch(main, "consumePendingLaunchPush").value,
        )

        controller.newIntent(Intent().putExtra("msgId", "m3"))
        // clearPendingLaunchPush drops the m3 payload saved by the new intent, so the consume
        // after it answers null.
        callPushLaunch(main, "clearPendingLaunchPush")
        assertNull(callPushLaunch(main, "consumePendingLaunchPush").value)
    }

    @Test
    fun notificationClickReachesFlutterThroughMain() {
        // The extraMap JSON is parsed by the popup, and its entries end up as top-level keys of
        // the payload.
        val click = Intent().putExtra("title", "Order").putExtra("summary", "Shipped")
            .putExtra("extraMap", """{"path":"/orders/7","msgId":"m1"}""")
        val popup = Robolectric.buildActivity(PopupPushActivity::class.java, click).setup().get()
        val next = shadowOf(popup).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, next.flags)
        assertTrue(popup.isFinishing)

        // MainActivity's own plain launch intent leaves the popup payload in place.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // A popup payload is marked android_popup_callback, not android_launch_intent.
        assertEquals(
            mapOf("__source" to "android_popup_callback", "title" to "Order", "summary" to "Shipped", "path" to "/orders/7", "msgId" to "m1"),
            callPushLaunch(main, "consumePendingLaunchPush").value,
        )
    }

    @Test
    fun originalPushDataIsReadAndClearedByFlutter() {
        val main = Robolectric.buildActivity(MainActivity::class.java, pushIntent()).setup().get()
        val data = callPushLaunch(main, "getOriginalLaunchPushData").value as Map<*, *>
        // The capture is tagged with the stage that took it and keeps the intent data and extras.
        assertEquals("MainActivity.onCreate", data["__capture_stage"])
        assertEquals("agoo://open?id=7", data["__intent_data"])
        assertEquals("m1", data["msgId"])
        // With one capture so far, the trace is a list holding exactly that map.
        assertEquals(listOf(data), callPushLaunch(main, "getOriginalLaunchPushTrace").value)

        // Clearing empties both reads: the data answers null, the trace an empty list.
        callPushLaunch(main, "clearOriginalLaunchPushData")
        assertNull(callPushLaunch(main, "getOriginalLaunchPushData").value)
        assertEquals(emptyList<Any>(), callPushLaunch(main, "getOriginalLaunchPushTrace").value)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent()).setup().get()
        // An unknown name answers notImplemented rather than success(null).
        assertFalse(callPushLaunch(main, "openSettings").implemented)
    }

    private fun pushIntent() = Intent().setData(Uri.parse("agoo://open?id=7"))
        .putExtra("path", "/orders/7").putExtra("msgId", "m1")
}
