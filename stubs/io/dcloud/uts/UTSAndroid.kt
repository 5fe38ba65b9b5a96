// Stand-in for the uni-app x runtime's Android helpers: the running Application and the task
// dispatchers ("io" runs on a background thread, "main" is posted to the main looper).
package io.dcloud.uts

import android.app.ActivityThread
import android.content.Context
import android.os.Handler
import android.os.Looper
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
    val appContext: Context?
        @JvmName("appContextOf") get() = ActivityThread.currentApplication()

    fun getAppContext(): Context? = appContext

    fun getDispatcher(name: String): UTSTaskDispatcher = UTSTaskDispatcher(name == "main")
}
