package uts.sdk.modules.mhertzMedia

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 单个音频的歌词抓取结果。
 */
open class LyricResult (
    @JsonNotNull
    open var ok: Boolean = false,
    @JsonNotNull
    open var message: String,
    @JsonNotNull
    open var text: String,     // 歌词正文
    @JsonNotNull
    open var source: String    // 歌词来源
) : UTSObject()
