/*
 * Result of a folder listing: success flag, message and the parsed entries.
 */
package uts.sdk.modules.mhertzDav

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class DavListResult(
	@JsonNotNull
	open var ok: Boolean = false,
	@JsonNotNull
	open var message: String,
	@JsonNotNull
	open var entries: UTSArray<DavEntry>
) : UTSObject() {
}
