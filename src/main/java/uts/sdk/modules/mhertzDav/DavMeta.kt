package uts.sdk.modules.mhertzDav

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

//本地文件元信息(读不到时字符串为空、数字为 0)
open class DavMeta(
    @JsonNotNull var title: String,
    @JsonNotNull var artist: String,
    @JsonNotNull var album: String,
    @JsonNotNull var durationMs: Number,
    @JsonNotNull var trackNo: Number
) : UTSObject()
