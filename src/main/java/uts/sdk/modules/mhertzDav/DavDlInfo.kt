/*
 * Download progress record: whether a download is running, the bytes done, and the total bytes.
 */
package uts.sdk.modules.mhertzDav

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class DavDlInfo(
	@JsonNotNull
	open var active: Boolean = false,
	@JsonNotNull
	open var bytes: Number,
	@JsonNotNull
	open var total: Number
) : UTSObject() {
}
