/*
 * Exercises mhertz-media's permission checks and requests, the system screens it opens, and its
 * back-key hook. Checks follow the Robolectric shadow grants, and requests answer through a
 * callback once the grant changes. Screens are verified by the next intent the activity started.
 * The back key is driven through UTSAndroid.dispatchKeyDown against handlers given to methods 25
 * and 27.
 */
package uts.sdk.modules.mhertzMedia

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.provider.Settings
import android.view.KeyEvent
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import support.Host

@RunWith(RobolectricTestRunner::class)
class PermissionBackKeyTest {
    private val app = RuntimeEnvironment.getApplication()
    private val shadowApp = shadowOf(app)
    private lateinit var activity: Activity

    @Before
    fun host() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.setUniActivity(activity)
    }

    private fun media(id: Int, vararg args: Any?) = Host.call("mhertz-media", id, *args)

    @Test
    fun checksFollowTheGrants() {
        // Method 0 checks audio access and method 1 checks notifications; both follow the grant at
        // once.
        val cases = listOf(0 to Manifest.permission.READ_MEDIA_AUDIO, 1 to Manifest.permission.POST_NOTIFICATIONS)
        for ((id, permission) in cases) {
            shadowApp.denyPermissions(permission)
            assertFalse(media(id) as Boolean)
            shadowApp.grantPermissions(permission)
            assertTrue(media(id) as Boolean)
        }
        ShadowEnvironment.addExternalDir("emulated")
        val uid = app.applicationInfo.uid
        // The all-files check needs external storage and the package mapped to its uid before
        // AppOps answers for it.
        shadowOf(app.packageManager).setPackagesForUid(uid, app.packageName)
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        for (allowed in listOf(false, true)) {
            val mode = if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED
            appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app.packageName, mode)
            // MODE_ERRORED gives false and MODE_ALLOWED gives true from method 4.
            assertEquals(allowed, media(4))
        }
    }

    @Test
    fun requestsAreAnsweredGrantedAndDenied() {
        for ((id, permission) in listOf(2 to Manifest.permission.READ_MEDIA_AUDIO, 3 to Manifest.permission.POST_NOTIFICATIONS)) {
            shadowApp.denyPermissions(permission)
            // While denied, the request answers false, false at once.
            assertEquals(listOf(false, false), Host.callBack("mhertz-media", id))
            var answer: List<Any?>? = null
            media(id, UTSCallback { answer = it.toList() })
            shadowApp.grantPermissions(permission) // the user allows it in the dialog
            // Granting after the request lets the callback answer true, false.
            assertEquals(listOf(true, false), Host.awaitMain { answer })
        }
    }

    @Test
    fun systemScreensStartWithTheirActionAndData() {
        // Method 5 opens app details and method 6 opens all-files access, both with package: data;
        // method 7 opens the URL it is given.
        val expected = listOf(
            Triple(5, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:" + app.packageName),
            Triple(6, Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, "package:" + app.packageName),
            Triple(7, Intent.ACTION_VIEW, "https://example.org/a")
        )
        for ((id, action, data) in expected) {
            assertTrue(if (id == 7) media(id, data) as Boolean else media(id) as Boolean)
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(action, started.action)
            assertEquals(data, started.dataString)
        }
        // An empty URL returns false and starts nothing.
        assertFalse(media(7, "") as Boolean)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun backKeyGoesToTheHandler() {
        var runs = 0
        val back = UTSCallback { runs++ }
        media(25, back)
        media(27, UTSCallback { runs += 10 })
        // back is registered again through 25 after 27, and one press below adds 1, never the 10
        // from 27's handler.
        media(25, back)
        val down = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // A back key-down reaches the handler and is reported as consumed.
        assertTrue(UTSAndroid.dispatchKeyDown(KeyEvent.KEYCODE_BACK, down))
        assertEquals(1, runs)
        assertFalse(UTSAndroid.dispatchKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent.changeTimeRepeat(down, 1L, 1)))
        assertFalse(UTSAndroid.dispatchKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)))
        // Repeats, key-ups and other keys are not consumed and don't run the handler.
        assertFalse(UTSAndroid.dispatchKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
        assertEquals(1, runs)
        media(27, UTSCallback { throw IllegalStateException("page error") })
        // A handler that throws still counts as consumed, and the exception doesn't escape
        // dispatchKeyDown.
        assertTrue(UTSAndroid.dispatchKeyDown(KeyEvent.KEYCODE_BACK, down))
        // backHandler is the package-level slot; with it null, the back key is not consumed.
        backHandler = null
        assertFalse(UTSAndroid.dispatchKeyDown(KeyEvent.KEYCODE_BACK, down))
        media(26)
        // Method 26 moves the task to the back.
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }
}
