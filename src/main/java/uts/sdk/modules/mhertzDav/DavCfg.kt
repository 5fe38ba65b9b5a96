/*
 * Holds one parsed server address, its credentials and the first parse error message, if any.
 */
package uts.sdk.modules.mhertzDav

internal class DavCfg {
	var ssl = false
	var host = ""
	var port = 80
	var rawBase = "/"
	var user = ""
	var pass = ""
	var err = ""
}
