/*
 * Defines the error subject and the table from numeric error codes to short English messages for
 * background audio. It also exposes a getter that returns the shared player instance as the
 * manager interface.
 */
package uts.sdk.modules.DCloudUniGetBackgroundAudioManager

import io.dcloud.uts.Map
import io.dcloud.uts._uA

val CreateBackgroundAudioUniErrorSubject: String = "uni-getBackgroundAudioManager";

/**
 * Each inner pair is a code and its message, so looking up 1107609 yields "empty src.".
 */
val CreateBackgroundAudioUniErrors = Map<Number, String>(_uA(
    _uA(
        1107601,
        "system error."
    ),
    _uA(
        1107602,
        "network error."
    ),
    _uA(
        1107603,
        "file error."
    ),
    _uA(
        1107604,
        "format error."
    ),
    _uA(
        1107605,
        "unknown error."
    ),
    _uA(
        1107609,
        "empty src."
    )
))
/**
 * The cast throws ClassCastException if the instance does not implement BackgroundAudioManager.
 */
val getBackgroundAudioManager = fun():BackgroundAudioManager {
    // 强转，使用android的接口
    return BackgroundAudioPlayer.getInstance() as BackgroundAudioManager;
}
