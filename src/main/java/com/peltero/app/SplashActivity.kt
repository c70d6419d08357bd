/*
 * Shows a launch screen, records and logs the launching intent, then after 150 ms starts
 * MainActivity with a copy of that intent's action, data and extras and closes itself. The
 * incoming and the forwarded intent both pass through RawPushDataCapture under different labels,
 * and extrasToLog renders their extras for the logs.
 */
package com.peltero.app

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {

    private val logTag = "PushSplash"

    override fun onCreate(savedInstanceState: Bundle?) {
        // The launch theme is set before super.onCreate so it applies when the window is created.
        setTheme(R.style.LaunchTheme)
        super.onCreate(savedInstanceState)
        RawPushDataCapture.captureFromIntent(this, intent, "SplashActivity.onCreate")
        Log.i(
            logTag,
            "onCreate action=${intent?.action}, data=${intent?.dataString}, extras=${extrasToLog(intent?.extras)}",
        )
        setContentView(R.layout.activity_splash)

        // Forward the launching intent's action, data and extras to MainActivity after a short delay
        Handler(Looper.getMainLooper()).postDelayed({
            val nextIntent = Intent(this, MainActivity::class.java)
            nextIntent.action = intent?.action
            nextIntent.data = intent?.data
            intent?.extras?.let { nextIntent.putExtras(it) }
            // If MainActivity is already in the task, the activities above it are cleared and that
            // instance gets this intent through onNewIntent instead of being recreated.
            nextIntent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP,
            )
            RawPushDataCapture.captureFromIntent(
                this,
                nextIntent,
                "SplashActivity.forwardToMain",
            )
            Log.i(
                logTag,
                "forwardToMain action=${nextIntent.action}, data=${nextIntent.dataString}, " +
                    "extras=${extrasToLog(nextIntent.extras)}",
            )
            startActivity(nextIntent)
            // Passing zero for both animations removes the transition between the two screens.
            overridePendingTransition(0, 0)
            finish()
        }, 150)
    }

    @Suppress("DEPRECATION")
    private fun extrasToLog(extras: Bundle?): String {
        // Null and empty extras both log as "{}".
        if (extras == null || extras.isEmpty) {
            return "{}"
        }
        val map = linkedMapOf<String, Any?>()
        for (key in extras.keySet()) {
            map[key] = extras.get(key)
        }
        return map.toString()
    }

}
