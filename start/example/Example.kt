package example

import android.app.Activity
import android.app.AppOpsManager
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.generated.StaticUTSAutoRegister
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/**
 * The start: plays the uni-app x host under Robolectric. It registers every module, then calls
 * one method as a page script does: module name, method id, and the arguments as a JSON array,
 * where null stands for a callback whose arguments are printed.
 *
 *   ./example mhertz-audiofx 0 '[]'
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun call() {
        val argv = JSONArray(System.getProperty("example.argv"))
        val module = argv.getString(0)
        val methodId = argv.getString(1).toInt()
        val json = JSONArray(if (argv.length() > 2) argv.getString(2) else "[]")
        // a phone's own: external storage, and all-files access left at its default (not granted)
        ShadowEnvironment.addExternalDir("emulated")
        val app = RuntimeEnvironment.getApplication()
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_DEFAULT)
        UTSAndroid.setUniActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        StaticUTSAutoRegister.registerAll()
        var waiting = false
        var called = false
        val args = Array<Any?>(json.length()) { i ->
            if (json.isNull(i)) {
                waiting = true
                UTSCallback { a -> println("callback: " + a.joinToString(", ")); called = true }
            } else json.get(i)
        }
        try {
            val r = UTSBridge.callUTSMethod(module, methodId, args)
            if (r != Unit) println(r)
        } catch (e: UTSError) {
            println("UTSError: " + e.message)
            return
        }
        val end = System.currentTimeMillis() + 60_000
        while (waiting && !called && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        if (waiting && !called) println("no callback within 60 s")
    }
}

fun main(argv: Array<String>) {
    System.setProperty("example.argv", JSONArray(argv.toList()).toString())
    val result = JUnitCore.runClasses(Example::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}
