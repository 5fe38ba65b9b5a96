/*
 * One listing row: folder flag, size, modification time, encoded path and display name.
 */
package uts.sdk.modules.mhertzDav

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class DavEntry(
	@JsonNotNull
	open var dir: Boolean = false,
	@JsonNotNull
	open var size: Number,
	@JsonNotNull
	open var mtime: Number,
	@JsonNotNull
	open var path: String,
	@JsonNotNull
	open var name: String
) : UTSObject() {
}
