/*
 * Manages device-wide Android audio effects on the global output session: one equalizer plus bass
 * boost, virtualizer, loudness enhancer and preset reverb. Each effect is built lazily by its
 * ensure helper, disabled at once and cached in a field. probe reports what the device supports,
 * and apply sets the equalizer band gains and switches one fixed effect preset on. release frees
 * every effect and resets all state, so the next call builds the effects again. probe, apply and
 * release are synchronized on the object, and apply clamps gains to the band range that ensureEq
 * stores.
 */
package uts.sdk.modules.mhertzAudiofx

import android.content.Context
import android.media.AudioManager
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.media.audiofx.PresetReverb
import android.media.audiofx.Virtualizer

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import kotlin.math.roundToInt

object AudioFxNative {

  /**
   * Session 0 attaches the effects to the global output mix rather than to one player.
   */
  private const val GLOBAL_SESSION = 0

  private var eq: Equalizer? = null
  private var bass: BassBoost? = null
  private var virt: Virtualizer? = null
  private var loud: LoudnessEnhancer? = null
  private var reverb: PresetReverb? = null

  /**
   * Once this is non-empty, ensureEq stops trying to build the equalizer until release clears it.
   */
  private var eqErr: String = ""
  /**
   * Cleared at the start of each apply; every later failure overwrites it, so only the last error
   * is reported.
   */
  private var lastErr: String = ""

  /**
   * Fallback band range in millibels (±15 dB), used until ensureEq reads the real range from the
   * device.
   */
  private var bandMin: Int = -1500
  private var bandMax: Int = 1500

  // 错误转字符串
  private fun msg(t: Throwable): String {
    val m = t.message
    // A null or empty message gives only the class name; otherwise the result looks like
    // "IllegalStateException: text".
    return if (m == null || m.isEmpty()) t.javaClass.simpleName else t.javaClass.simpleName + ": " + m
  }

  // 拿硬件均衡器（懒加载+禁用启动）
  @Synchronized
  private fun ensureEq(): Equalizer? {
    eq?.let { return it }
    // A failure is remembered, so a missing equalizer is not rebuilt and logged again on every
    // call.
    if (eqErr.length > 0) return null
    try {
      val e = Equalizer(0, GLOBAL_SESSION)
      // Disabling right after creation means building the equalizer does not change the sound
      // until apply calls setEnabled(on).
      try { e.setEnabled(false) } catch (_ignored: Throwable) {}
      // A null range makes the !! throw, and that error is caught here too, so both cases fall
      // back to ±1500.
      val range = try { e.getBandLevelRange()!! } catch (_ignored: Throwable) { shortArrayOf((-1500).toShort(), 1500.toShort()) }
      bandMin = range[0].toInt()
      bandMax = range[1].toInt()
      eq = e
      console.log("[均衡器] 硬件均衡器就绪：" + e.getNumberOfBands() + " 段，增益范围 " + bandMin + "~" + bandMax + " 毫贝")
      return e
    } catch (e: Throwable) {
      eqErr = msg(e)
      console.log("[均衡器] 拿不到硬件均衡器：" + eqErr)
      return null
    }
  }

  // 固定效果小工具们
  private fun ensureBass(): BassBoost? {
    // Unlike ensureEq, these helpers do not remember a failure, so each call tries construction
    // again and logs again.
    if (bass != null) return bass
    return try { val v = BassBoost(0, GLOBAL_SESSION); try { v.setEnabled(false) } catch (_ignored: Throwable) {}; bass = v; v }
           catch (e: Throwable) { console.log("[均衡器] 本机没有低音增强：" + msg(e)); null }
  }
  private fun ensureVirt(): Virtualizer? {
    if (virt != null) return virt
    return try { val v = Virtualizer(0, GLOBAL_SESSION); try { v.setEnabled(false) } catch (_ignored: Throwable) {}; virt = v; v }
           catch (e: Throwable) { console.log("[均衡器] 本机没有环绕：" + msg(e)); null }
  }
  private fun ensureLoud(): LoudnessEnhancer? {
    if (loud != null) return loud
    return try { val v = LoudnessEnhancer(GLOBAL_SESSION); try { v.setEnabled(false) } catch (_ignored: Throwable) {}; loud = v; v }
           catch (e: Throwable) { console.log("[均衡器] 本机没有响度增强：" + msg(e)); null }
  }
  private fun ensureReverb(): PresetReverb? {
    if (reverb != null) return reverb
    return try { val v = PresetReverb(0, GLOBAL_SESSION); try { v.setEnabled(false) } catch (_ignored: Throwable) {}; reverb = v; v }
           catch (e: Throwable) { console.log("[均衡器] 本机没有混响：" + msg(e)); null }
  }

  // 探测：初始化均衡器 + 返回硬件基本信息
  @Throws(JSONException::class)
  @Synchronized
  fun probe(): String {
    val e = ensureEq()
    val freqs = JSONArray()
    var bands = 0
    var ctrl = false
    if (e != null) {
      // If the band count cannot be read, bands stays 0 and the loop below is skipped.
      try { bands = e.getNumberOfBands().toInt() } catch (_ignored: Throwable) { bands = 0 }
      for (i in 0 until bands) {
        try {
          val f = e.getCenterFreq(i.toShort())
          // Center frequencies come in milliHertz, and integer division gives Hz. Non-positive
          // values are skipped, so freqs can be shorter than bands.
          if (f > 0) freqs.put((f / 1000)) // 毫赫→赫
        } catch (_ignored: Throwable) {}
      }
      // ctrl is false when another session with higher priority controls the equalizer.
      try { ctrl = e.hasControl() } catch (_ignored: Throwable) { ctrl = false }
    }
    // Building the bass, virtual, loud and reverb flags also creates those effects as a side
    // effect.
    return JSONObject()
      .put("ok", e != null)
      .put("ctrl", ctrl)
      .put("bands", bands)
      .put("freqs", freqs)
      .put("min", bandMin)
      .put("max", bandMax)
      .put("bass", ensureBass() != null)
      .put("virtual", ensureVirt() != null)
      .put("loud", ensureLoud() != null)
      .put("reverb", ensureReverb() != null)
      .put("err", if (e != null) "" else eqErr)
      .toString()
  }

  // 应用：JSON传进来 {on:boolean, gains:[分贝...], effect:"off|night|cinema|voice"}
  // 分贝→毫贝（×100，再夹在设备范围里）
  @Throws(JSONException::class)
  @Synchronized
  fun apply(spec: String): String {
    lastErr = ""
    var bands = 0
    try {
      val j = JSONObject(spec)
      // If "on" is missing, the equalizer ends up disabled.
      val on = j.optBoolean("on", false)
      val effect = j.optString("effect", "off")
      val arr = j.optJSONArray("gains")
      val e = ensureEq()
      if (e != null) {
        try { bands = e.getNumberOfBands().toInt() } catch (_ignored: Throwable) { bands = 0 }
        for (i in 0 until bands) {
          var db = 0.0
          // Missing or non-numeric entries count as 0 dB, and entries beyond the band count are
          // ignored.
          if (arr != null && i < arr.length()) {
            db = arr.optDouble(i, 0.0)
          }
          // For example, 3.456 dB becomes 345.6 and rounds to 346 mB, while 20 dB becomes 2000 and
          // is clamped to 1500 on a ±1500 device.
          var mb = (db * 100).roundToInt()
          if (mb < bandMin) mb = bandMin
          if (mb > bandMax) mb = bandMax
          // A failure on one band is recorded, and the loop goes on to the remaining bands.
          try { e.setBandLevel(i.toShort(), mb.toShort()) } catch (t: Throwable) { lastErr = msg(t) }
        }
        try { e.setEnabled(on) } catch (t: Throwable) { lastErr = msg(t) }
      }
      // The effect preset is applied even when no equalizer exists.
      applyEffect(effect)
      // ok reflects only whether the equalizer exists, so err can be non-empty while ok is true.
      return JSONObject()
        .put("ok", e != null)
        .put("bands", bands)
        .put("err", lastErr)
        .toString()
    } catch (t: Throwable) {
      // Reached mainly for malformed spec JSON, which makes the JSONObject constructor throw.
      return JSONObject()
        .put("ok", false)
        .put("bands", 0)
        .put("err", msg(t))
        .toString()
        .also { lastErr = msg(t) }
    }
  }

  // 固定效果切换（会先关掉上一个）
  private fun applyEffect(id: String) {
    // Everything is switched off first, so only the chosen preset stays on, and "off" or any
    // unknown id leaves all effects disabled.
    disableAll()
    when (id) {
      "night" -> {
        // The loudness target gain is in millibels (700 = 7 dB). The bass strength is on the 0 to
        // 1000 scale.
        ensureLoud()?.let { try { it.setTargetGain(700); it.setEnabled(true) } catch (t: Throwable) { lastErr = msg(t) } }
        ensureBass()?.let { try { it.setStrength(150.toShort()); it.setEnabled(true) } catch (t: Throwable) { lastErr = msg(t) } }
      }
      "cinema" -> {
        // The large-room reverb is paired with a virtualizer at 350 on its 0 to 1000 strength
        // scale.
        ensureReverb()?.let { try { it.setPreset(PresetReverb.PRESET_LARGEROOM); it.setEnabled(true) } catch (t: Throwable) { lastErr = msg(t) } }
        ensureVirt()?.let { try { it.setStrength(350.toShort()); it.setEnabled(true) } catch (t: Throwable) { lastErr = msg(t) } }
      }
      "voice" -> {
        ensureLoud()?.let { try { it.setTargetGain(250); it.setEnabled(true) } catch (t: Throwable) { lastErr = msg(t) } }
      }
      else -> {}
    }
  }
  /**
   * This only disables effects that already exist; null fields are skipped and nothing new is
   * created.
   */
  private fun disableAll() {
    try { reverb?.setEnabled(false) } catch (_ignored: Throwable) {}
    try { virt?.setEnabled(false) } catch (_ignored: Throwable) {}
    try { loud?.setEnabled(false) } catch (_ignored: Throwable) {}
    try { bass?.setEnabled(false) } catch (_ignored: Throwable) {}
  }

  // 音量百分比（0~100，失败返回-1）
  fun volumePercent(): Int {
    // Returns -1 when there is no app context or no AudioManager.
    val ctx = UTSAndroid.appContext ?: return -1
    val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return -1
    try {
      val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
      val cur = am.getStreamVolume(AudioManager.STREAM_MUSIC)
      // This guard prevents division by zero when the maximum is reported as 0.
      if (max <= 0 || cur < 0) return -1
      // For example, a current volume of 7 with a maximum of 15 gives 46.67, which rounds to 47.
      return (100f * cur / max).roundToInt()
    } catch (_ignored: Throwable) {
      return -1
    }
  }

  // 统一关资源（均衡器也关）
  @Synchronized
  fun release() {
    try { eq?.setEnabled(false) } catch (_ignored: Throwable) {}
    try { eq?.release() } catch (_ignored: Throwable) {}
    disableAll()
    try { bass?.release() } catch (_ignored: Throwable) {}
    try { virt?.release() } catch (_ignored: Throwable) {}
    try { loud?.release() } catch (_ignored: Throwable) {}
    try { reverb?.release() } catch (_ignored: Throwable) {}
    // Nulling the fields makes every ensure helper build a fresh instance on its next use.
    eq = null; bass = null; virt = null; loud = null; reverb = null
    // Clearing eqErr lets ensureEq try again, and the band range returns to its ±1500 fallback.
    eqErr = ""; lastErr = ""; bandMin = -1500; bandMax = 1500
  }
}
