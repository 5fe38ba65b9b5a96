package uts.sdk.modules.mhertzMedia

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * 扫描结果：ok 表示是否成功，message 为提示文字，items 为扫描到的媒体条目。
 */
open class ScanResult(
	@JsonNotNull
	open var ok : Boolean = false,
	@JsonNotNull
	open var message : String,
	@JsonNotNull
	open var items : UTSArray<MediaItem>,
) : UTSObject()
