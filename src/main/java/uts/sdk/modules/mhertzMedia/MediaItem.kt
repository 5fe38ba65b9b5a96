/*
 * Holds one media entry's tags, duration, size, timestamps, track number, path and uri as a
 * UTSObject. Every field is annotated JsonNotNull, and the numeric fields use Number.
 */
package uts.sdk.modules.mhertzMedia

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MediaItem (
    @JsonNotNull
    open var id: String,
    @JsonNotNull
    open var title: String,
    @JsonNotNull
    open var artist: String,
    @JsonNotNull
    open var album: String,
    @JsonNotNull
    open var durationMs: Number,
    @JsonNotNull
    open var sizeBytes: Number,
    @JsonNotNull
    open var year: Number,
    @JsonNotNull
    open var genre: String,
    @JsonNotNull
    open var addedAt: Number,         // 添加时间戳
    @JsonNotNull
    open var mtimeMs: Number,         // 文件系统 mtime（毫秒）
    @JsonNotNull
    open var trackNo: Number,         // 专辑内曲序号
    @JsonNotNull
    open var path: String,
    @JsonNotNull
    open var uri: String
) : UTSObject()
