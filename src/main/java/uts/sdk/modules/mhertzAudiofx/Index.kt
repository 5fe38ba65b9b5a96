package uts.sdk.modules.mhertzAudiofx

import org.json.JSONException

// 探测硬件均衡器（失败也不抛错，返回标记）
@Throws(JSONException::class)
fun fxProbe(): String { return AudioFxNative.probe() }

// 应用均衡器（失败返回标记，不抛错）
@Throws(JSONException::class)
fun fxApply(spec: String): String { return AudioFxNative.apply(spec) }

// 释放均衡器资源
fun fxReleaseNow() { AudioFxNative.release() }

// 当前媒体音量百分比
fun fxVolumePercent(): Number {return AudioFxNative.volumePercent()}
