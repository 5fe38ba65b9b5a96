/*
 * One open request: its socket, buffered input and parsed response head.
 */
package uts.sdk.modules.mhertzDav

import java.io.BufferedInputStream
import java.net.Socket

internal class DavLive {
	var sock: Socket? = null
	var inp: BufferedInputStream? = null
	var resp = DavResp()
}
