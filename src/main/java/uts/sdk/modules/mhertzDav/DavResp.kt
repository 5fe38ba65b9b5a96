/*
 * Carries status code, lowercase-keyed headers and body; missing headers read as empty.
 */
package uts.sdk.modules.mhertzDav

//响应：状态码、头(按小写键取)、正文
class DavResp {
    var code = 0
    var headers = HashMap<String, String>()
    var body = ByteArray(0)
    fun header(k: String): String = headers[k.lowercase()] ?: ""
}
