/*
 * Runs under Robolectric and drives the generated bridge the way page script does, by module name
 * and numeric method id, after registerAll has registered every module before each test. It checks
 * four things: that the mhertz-dav, mhertz-audiofx and mhertz-media modules answer; that wrong
 * argument counts and unknown ids fail with UTSError messages; that the audio-effects probe, apply
 * and release calls return JSON with ok and band data; and that getBackgroundAudioManager returns
 * one shared instance.
 */
package io.dcloud.uts.generated

import android.content.Context
import android.media.AudioManager
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uts.sdk.modules.DCloudUniGetBackgroundAudioManager.getBackgroundAudioManager

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun register() = StaticUTSAutoRegister.registerAll()

    /**
     * The arguments are spread into an Object array, the form callUTSMethod takes.
     */
    private fun call(module: String, id: Int, vararg args: Any?) = UTSBridge.callUTSMethod(module, id, arrayOf(*args))

    /**
     * Gives "" when the call succeeds, so an assertEquals against an expected message then fails;
     * only UTSError is caught, and any other exception fails the test.
     */
    private fun errorOf(module: String, id: Int, vararg args: Any?): String =
        try { call(module, id, *args); "" } catch (e: UTSError) { e.message!! }

    @Test
    fun bridgeReachesEachModuleAndRejectsBadCalls() {
        assertTrue(call("mhertz-dav", 6) as String != "")
        assertEquals("fxProbe parameters length error, got 1 parameters", errorOf("mhertz-audiofx", 0, "x"))
        // The messages name the method and the received argument count, which ties method ids to
        // names: id 0 of mhertz-media is hasAudioPermission.
        assertEquals("hasAudioPermission parameters length error, got 2 parameters", errorOf("mhertz-media", 0, 1, 2))
        assertEquals("methodId 99 not found in module mhertz-dav", errorOf("mhertz-dav", 99))
        assertEquals("methodId 37 not found in module mhertz-media", errorOf("mhertz-media", 37))
        assertEquals("methodId 4 not found in module mhertz-audiofx", errorOf("mhertz-audiofx", 4))
    }

    @Test
    fun audioFxProbeApplyReleaseAndVolume() {
        val probe = JSONObject(call("mhertz-audiofx", 0) as String)
        assertTrue(probe.getBoolean("ok"))
        assertEquals(5, probe.getInt("bands"))
        for (k in listOf("freqs", "min", "max", "bass", "virtual", "loud", "reverb")) assertTrue(k, probe.has(k))
        for (effect in listOf("off", "night", "cinema", "voice")) {
            // The same on flag and five gains are sent with each effect name, and every reply must
            // be ok with five bands.
            val r = JSONObject(call("mhertz-audiofx", 1, "{\"on\":true,\"gains\":[3.5,-2,0,1,9],\"effect\":\"$effect\"}") as String)
            assertTrue(r.getBoolean("ok"))
            assertEquals(5, r.getInt("bands"))
        }
        val bad = JSONObject(call("mhertz-audiofx", 1, "not json") as String)
        assertFalse(bad.getBoolean("ok"))
        // Invalid JSON comes back as ok false with err starting with the exception class name,
        // rather than as a thrown error.
        assertTrue(bad.getString("err").startsWith("JSONException"))
        call("mhertz-audiofx", 2)
        // After release (id 2), a new probe must still succeed.
        assertTrue(JSONObject(call("mhertz-audiofx", 0) as String).getBoolean("ok"))

        val am = RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The music stream is set to 7 out of a maximum of 15, so the value id 3 returns is fixed
        // at 47.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        assertEquals(15, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
        assertEquals(47, call("mhertz-audiofx", 3))
    }

    @Test
    fun backgroundAudioManagerIsOnePlayer() {
        assertSame(getBackgroundAudioManager(), getBackgroundAudioManager())
    }
}
