package com.peltero.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import io.flutter.embedding.android.FlutterActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start command (README), run alone with -Dtest=StartApp. As the Android system, it starts
 * -Dactivity (SplashActivity or PopupPushActivity) with -Daction, -Ddata and each -Dextra.NAME=VALUE,
 * lets the time pass that the app waits for and starts each activity that the app then starts.
 * As the Flutter side, it then calls each of -Dcalls (comma-separated) on the push_launch channel
 * and prints the answer.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val props = System.getProperties()
        val intent = Intent(props.getProperty("action"), props.getProperty("data")?.let(Uri::parse))
        props.stringPropertyNames().filter { it.startsWith("extra.") }.sorted()
            .forEach { intent.putExtra(it.removePrefix("extra."), props.getProperty(it)) }
        var activity = launch(intent, "com.peltero.app." + props.getProperty("activity", "SplashActivity"))
        while (true) {
            shadowOf(Looper.getMainLooper()).runToEndOfTasks()
            val next = shadowOf(activity).nextStartedActivity ?: break
            activity = launch(next, next.component!!.className)
        }
        for (method in props.getProperty("calls", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            println("$method -> ${callPushLaunch(activity as FlutterActivity, method)}")
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent, className: String): Activity {
        println("start $className ${intent.toUri(0)}")
        return Robolectric.buildActivity(Class.forName(className) as Class<Activity>, intent).setup().get()
    }
}
