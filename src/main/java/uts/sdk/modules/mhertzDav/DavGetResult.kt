/*
 * Result of a file fetch: success flag, message, byte count and local file path.
 */
package uts.sdk.modules.mhertzDav

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class DavGetResult(
	@JsonNotNull
	open var ok: Boolean = false,
	@JsonNotNull
	open var message: String,
	@JsonNotNull
	open var bytes: Number,
	@JsonNotNull
	open var path: String
) : UTSObject() {
}
