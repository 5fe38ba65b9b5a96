package support

import android.os.Looper
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.generated.StaticUTSAutoRegister
import org.robolectric.Shadows.shadowOf

/** Plays the page script: calls through the bridge, and waits on the main looper for callbacks. */
object Host {
    init {
        StaticUTSAutoRegister.registerAll()
    }

    fun call(module: String, id: Int, vararg args: Any?): Any? = UTSBridge.callUTSMethod(module, id, arrayOf(*args))

    /** Calls with a callback as the last argument and returns what the callback was given. */
    fun callBack(module: String, id: Int, vararg args: Any?): List<Any?> {
        var got: List<Any?>? = null
        call(module, id, *args, UTSCallback { a -> got = a.toList() })
        return awaitMain { got }
    }

    fun <T> awaitMain(seconds: Int = 30, value: () -> T?): T {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no callback within $seconds s")
    }
}
