// Stand-in for the uni-app x runtime's Android helpers: the running Application, the host's
// activity (set by whoever plays the host), its permission requests, activity results and key
// events, and the task
// dispatchers ("io" runs on a background thread, "main" is posted to the main looper).
package io.dcloud.uts

import android.app.Activity
import android.app.ActivityThread
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import io.dcloud.uniappxv.runtime.UniActivityKeyEventCallback
import io.dcloud.uniappxv.runtime.UniActivityParams
import java.util.concurrent.Executors

class UTSTaskDispatcher(private val main: Boolean) {
    fun async(task: (Any?) -> Unit, param: Any?) {
        if (main) Handler(Looper.getMainLooper()).post { task(param) } else io.execute { task(param) }
    }

    private companion object {
        val io = Executors.newCachedThreadPool { r -> Thread(r, "uts-io").apply { isDaemon = true } }
    }
}

object UTSAndroid {
    private var activity: Activity? = null
    private val keyCallbacks = ArrayList<UniActivityKeyEventCallback>()
    private val resultCallbacks = ArrayList<(Int, Int, Intent?) -> Unit>()

    val appContext: Context?
        @JvmName("appContextOf") get() = ActivityThread.currentApplication()

    fun getAppContext(): Context? = appContext

    fun getDispatcher(name: String): UTSTaskDispatcher = UTSTaskDispatcher(name == "main")

    fun getUniActivity(): Activity? = activity

    /** The host sets its activity here. */
    fun setUniActivity(host: Activity?) {
        activity = host
    }

    /**
     * Asks for the permissions; the answer comes later on the main looper, as after the system's
     * dialog, from the app's grant state at that time.
     */
    fun requestSystemPermission(
        context: Activity,
        permissions: List<String>,
        success: (Boolean, List<String>) -> Unit,
        failure: (Boolean, List<String>) -> Unit
    ) {
        Handler(Looper.getMainLooper()).post {
            val granted = permissions.filter { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
            if (granted.size == permissions.size) success(true, granted) else failure(false, granted)
        }
    }

    fun onAppActivityKeyEvent(callback: UniActivityKeyEventCallback) {
        keyCallbacks.add(callback)
    }

    fun onAppActivityResult(callback: (Int, Int, Intent?) -> Unit) {
        resultCallbacks.add(callback)
    }

    /** The host's activity got a result from an activity it started: each callback sees it. */
    fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        for (cb in ArrayList(resultCallbacks)) cb(requestCode, resultCode, data)
    }

    /** The host's activity got a key press: each callback sees it; true when one took it. */
    fun dispatchKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val params = UniActivityParams()
        for (cb in ArrayList(keyCallbacks)) cb.onPreKeyDown(params, keyCode, event)
        return params.returnResult
    }
}
