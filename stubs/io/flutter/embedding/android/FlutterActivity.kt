// Stand-in for the Flutter embedding's FlutterActivity, which no registry here serves: no
// rendering and no Dart VM. It makes an engine as it is created, hands it to
// configureFlutterEngine and keeps it, so that the Flutter side can reach its messenger.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {

    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    }
}
