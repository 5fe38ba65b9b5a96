/*
 * Talks HTTP/1.1 over a raw socket to a WebDAV server to list one folder, download a whole file
 * with resume, or fetch the first megabyte of a file. Each public network call follows the same
 * path. It parses the JSON config into a DavCfg and opens a fresh connection through openAuth,
 * which retries once after a 401 with a rebuilt Authorization header. It then reads the status and
 * headers, reads or streams the body, and closes the socket. Results come back as tab-separated
 * text, and every failure starts with "ERR\t". Download progress lives in object-wide fields that
 * get() updates and stat() reports, and cancel() sets a flag that get()'s streaming loop checks;
 * lanIp and metaOf are separate local helpers.
 */
package uts.sdk.modules.mhertzDav

import android.media.MediaMetadataRetriever

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import javax.net.SocketFactory
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

import org.json.JSONObject

/**
 * Timeout for establishing the TCP connection, in milliseconds.
 */
private const val CONNECT_MS = 15000
/**
 * Read timeout set on the socket, so a stalled server makes a read throw after 40 seconds instead
 * of blocking forever.
 */
private const val SOCKET_MS = 40000
/**
 * Size of the copy buffer, which also caps the length of a single read call.
 */
private const val CHUNK = 65536
/**
 * Cap on a response body read whole, and on one chunk; PROBE_BYTES is how much of a file peek() fetches.
 */
private const val MAX_BODY = 4 * 1024 * 1024
private const val PROBE_BYTES = 1024L * 1024

// WebDAV 客户端：拿一根 TCP 套接字直接说 HTTP/1.1，提供列目录、整文件下载、取文件头一小段。

// 连接套用 java.net.Socket，不依赖 OkHttp；响应里的 chunked 由本类拆包。

// 约定：未标明是 https 的地址一律按 http 连。
object DavClient {

    /**
     * Set by cancel() and cleared at the start of each get(); streamInto returns -1 once it sees
     * the flag set.
     */
    private var cancelWant = false
    /**
     * True while get() runs; the finally block in get() resets it on every exit path.
     */
    @Volatile var active = false
        private set
    /**
     * Bytes of the target file held so far, counting a resumed .part segment; streamInto adds to
     * it after each read.
     */
    @Volatile var doneBytes = 0L
        private set
    /**
     * Full file size taken from the response headers, or 0 when it is unknown.
     */
    @Volatile var totalBytes = 0L
        private set

    /**
     * Only asks for a stop. A running get() notices the flag at its next check and returns the
     * cancel error, leaving the .part file for a later resume.
     */
    fun cancel() {
        cancelWant = true
    }

    fun stat(): String {
        // Example: a download with 300 of 1000 bytes done gives "1\t300\t1000".
        return (if (active) "1" else "0") + "\t" + doneBytes + "\t" + totalBytes
    }

    /**
     * Splits the url field into scheme, host, port and path, and reports the first problem in err
     * instead of throwing; every caller checks err before using the other fields.
     */
    private fun parseCfg(cfgJson: String): DavCfg {
        val cfg = DavCfg()
        try {
            val o = JSONObject(cfgJson)
            val url = o.optString("url", "")
            cfg.user = o.optString("user", "")
            cfg.pass = o.optString("pass", "")
            // Only an empty url is refused here; a url of only spaces passes this check and then
            // fails the host check.
            if (url.length == 0) {
                cfg.err = "地址是空的"
                return cfg
            }
            var body = url.trim()
            // Without either scheme, the text is read as host[:port]/path over plain HTTP.
            if (body.startsWith("https://")) {
                cfg.ssl = true
                body = body.substring(8)
            } else if (body.startsWith("http://")) {
                body = body.substring(7)
            }
            val slash = body.indexOf('/')
            val hostPort = if (slash < 0) body else body.substring(0, slash)
            val path = if (slash < 0) "" else body.substring(slash)
            // lastIndexOf skips earlier colons, and a colon that is first or last in hostPort is
            // not taken as a port separator.
            val colon = hostPort.lastIndexOf(':')
            if (colon > 0 && colon < hostPort.length - 1) {
                cfg.host = hostPort.substring(0, colon)
                // A non-numeric port becomes 0, which the range check below rejects.
                cfg.port = hostPort.substring(colon + 1).toIntOrNull() ?: 0
            } else {
                cfg.host = hostPort
                cfg.port = if (cfg.ssl) 443 else 80
            }
            if (cfg.port <= 0 || cfg.port > 65535) {
                cfg.err = "端口不对"
                return cfg
            }
            if (cfg.host.length == 0) {
                cfg.err = "地址里没有主机名"
                return cfg
            }
            // Normalises the path to a leading slash and no trailing slash except at the root:
            // "/music/" becomes "/music", and empty becomes "/".
            val p = if (path.length == 0) "/" else path
            val p2 = if (!p.startsWith("/")) "/" + p else p
            val p3 = if (p2.length > 1 && p2.endsWith("/")) p2.substring(0, p2.length - 1) else p2
            // rawBase 存编码好的路径。
            cfg.rawBase = encodeHref(p3)
        } catch (e: Exception) {
            // A config that is not valid JSON ends up here.
            cfg.err = "地址读不出来"
        }
        return cfg
    }

    /**
     * Omits the port only when it is the scheme's default: http on 80 gives "host", and http on
     * 8080 gives "host:8080". The result is also used in error messages.
     */
    private fun hostHead(c: DavCfg): String {
        if (c.port == 80 && !c.ssl) return c.host
        if (c.port == 443 && c.ssl) return c.host
        return c.host + ":" + c.port
    }

    /**
     * Returns "" when both user and pass are empty, so open() sends no Authorization line;
     * otherwise Basic credentials are sent on the very first try.
     */
    private fun basicHead(c: DavCfg): String {
        if (c.user.length == 0 && c.pass.length == 0) return ""
        return "Basic " + b64Encode(c.user + ":" + c.pass)
    }

    /**
     * Creates the socket unconnected so that the connect timeout applies. The TLS handshake is
     * started explicitly, so TLS errors surface before the request is written.
     */
    private fun connect(c: DavCfg): Socket {
        val fact = if (c.ssl) SSLSocketFactory.getDefault() else SocketFactory.getDefault()
        val s = fact.createSocket()
        s.connect(InetSocketAddress(c.host, c.port), CONNECT_MS)
        s.setSoTimeout(SOCKET_MS)
        if (c.ssl && s is SSLSocket) {
            s.startHandshake()
        }
        return s
    }

    /**
     * Nulls the fields before closing, so a second close on the same DavLive does nothing; errors
     * from close are swallowed.
     */
    private fun close(live: DavLive?) {
        if (live == null) return
        val s = live.sock
        live.sock = null
        live.inp = null
        if (s != null) {
            try {
                s.close()
            } catch (e: Exception) { }
        }
    }

    // authHead 为 "" 表示无认证。请求头逐行按 CRLF 写出。
    private fun open(
        c: DavCfg,
        method: String,
        rawPath: String,
        body: ByteArray?,
        extra: ArrayList<Array<String>>?,
        authHead: String
    ): DavLive {
        val sock = connect(c)
        val live = DavLive()
        live.sock = sock
        try {
            val out = BufferedOutputStream(sock.getOutputStream())
            val head = StringBuilder()
            head.append(method).append(" ").append(rawPath).append(" HTTP/1.1\r\n")
            head.append("Host: ").append(hostHead(c)).append("\r\n")
            // Asks the server to end the stream after the body, which the read-until-end paths in
            // readAll and streamInto depend on when no length is given.
            head.append("Connection: close\r\n")
            head.append("User-Agent: Mhertz/1.0\r\n")
            if (authHead.length > 0) {
                head.append("Authorization: ").append(authHead).append("\r\n")
            }
            if (extra != null) {
                for (row in extra) {
                    head.append(row[0]).append(": ").append(row[1]).append("\r\n")
                }
            }
            // Content-Length is always sent, as 0 for GET, so the server does not wait for a body.
            val blen = if (body == null) 0 else body.size
            head.append("Content-Length: ").append(blen).append("\r\n")
            head.append("\r\n")
            // Header bytes are written as ISO-8859-1, so rawPath must already be percent-encoded
            // ASCII.
            out.write(head.toString().toByteArray(Charsets.ISO_8859_1))
            if (blen > 0) {
                out.write(body!!)
            }
            out.flush()
            val inp = BufferedInputStream(sock.getInputStream())
            live.inp = inp
            // Reads only the status line and headers; the body stays unread in inp for the caller.
            live.resp = readHead(inp)
        } catch (e: Exception) {
            // On any failure the socket is closed before the exception is rethrown, so callers
            // only close what they got back.
            close(live)
            throw e
        }
        return live
    }

    /**
     * Parses "HTTP/1.1 207 Multi-Status" into code 207, and a missing or non-numeric code gives 0.
     * Header names are trimmed and lowercased, so lookups use lowercase keys. Lines without a
     * colon are ignored, and reading stops at the first empty line or at the end of the stream.
     */
    private fun readHead(inp: BufferedInputStream): DavResp {
        val resp = DavResp()
        val sl = readLine(inp)
        if (sl == null) {
            resp.code = 0
            return resp
        }
        val parts = sl.split(" ")
        resp.code = if (parts.size >= 2) (parts[1].toIntOrNull() ?: 0) else 0
        while (true) {
            val line = readLine(inp)
            if (line == null || line.length == 0) {
                break
            }
            val i = line.indexOf(':')
            if (i > 0) {
                val name = line.substring(0, i).trim().lowercase(Locale.ROOT)
                val value = line.substring(i + 1).trim()
                resp.headers.put(name, value)
            }
        }
        return resp
    }

    // 发请求；遇 401 就按 www-authenticate 重算认证头再发一次。
    private fun openAuth(
        c: DavCfg,
        method: String,
        rawPath: String,
        body: ByteArray?,
        extra: ArrayList<Array<String>>?
    ): DavLive {
        val basic = basicHead(c)
        val live = open(c, method, rawPath, body, extra, basic)
        // There is only one retry: if the second response is also 401, it is returned as is for
        // the caller to report.
        if (live.resp.code == 401) {
            val challenge = live.resp.header("www-authenticate")
            if (challenge.length != 0) {
                close(live)
                // A fresh random cnonce is made for each retry, and authHeaderFor falls back to
                // Basic for Basic challenges or challenges without a nonce.
                val digest = authHeaderFor(challenge, method, rawPath, c.user, c.pass, newToken())
                // If the rebuilt header is empty or equal to the Basic header already tried, the
                // request is sent again with that Basic header.
                if (digest.length == 0 || digest == basic) {
                    return open(c, method, rawPath, body, extra, basic)
                }
                return open(c, method, rawPath, body, extra, digest)
            }
        }
        return live
    }

    // chunk 长度行：取 ';' / 空格 前的十六进制。
    private fun chunkSizeOf(line: String): Int {
        val s = line.trim()
        val end = run {
            for (k in 0 until s.length) {
                val ch = s[k]
                if (ch == ' ' || ch == ';') return@run k
            }
            s.length
        }
        val n = s.substring(0, end).toIntOrNull(16) ?: -1
        return if (n > MAX_BODY) MAX_BODY else n
    }

    // 读完整个响应体：chunked / 定长 / 读到断，最多 4MB。
    private fun readAll(live: DavLive): ByteArray {
        val inp = live.inp ?: return ByteArray(0)
        val te = live.resp.header("transfer-encoding").lowercase(Locale.ROOT)
        if (te.indexOf("chunked") >= 0) {
            val buf = ByteArrayOutputStream(8192)
            // The cap is checked before each chunk, so the result can exceed MAX_BODY by up to one
            // chunk.
            while (buf.size() < MAX_BODY) {
                val sizeLine = readLine(inp) ?: break
                val len = chunkSizeOf(sizeLine)
                // A size of 0 ends the body. A -1 from an unreadable size line also stops reading,
                // keeping what was already read.
                if (len <= 0) {
                    // 收尾那一行 CRLF，读掉不影响结果。
                    if (len == 0) readLine(inp)
                    break
                }
                buf.write(readFixed(inp, len.toLong()))
                // Consumes the CRLF that follows each chunk's data.
                readLine(inp)
            }
            return buf.toByteArray()
        }
        // A positive Content-Length is read exactly, capped at MAX_BODY; 0 or a missing length
        // falls through to reading until the connection closes.
        val len = live.resp.header("content-length").toIntOrNull() ?: 0
        if (len > 0) {
            return readFixed(inp, if (len > MAX_BODY) MAX_BODY.toLong() else len.toLong())
        }
        val buf = ByteArrayOutputStream(8192)
        val tmp = ByteArray(CHUNK)
        while (buf.size() < MAX_BODY) {
            var n = -1
            try {
                // A read error, such as the socket timeout, is treated as the end of the body.
                n = inp.read(tmp)
            } catch (e: Exception) {
                n = -1
            }
            if (n < 0) {
                break
            }
            buf.write(tmp, 0, n)
        }
        return buf.toByteArray()
    }

    /**
     * The "ERR\t" prefix lets the caller tell a failure apart from a listing or an "OK\t" result.
     */
    private fun fail(msg: String): String {
        return "ERR\t" + msg
    }

    // 列 path 这一层。path 空就用地址里自带的目录。path 给的是 href 编码好的。
    fun list(cfgJson: String, path: String): String {
        // Returns the rows from rowsOf, an empty string when the folder has no children, or an ERR
        // line.
        val c = parseCfg(cfgJson)
        if (c.err.length > 0) {
            return fail(c.err)
        }
        var rawPath = if (path.length == 0) c.rawBase else path
        // PROPFIND goes to the folder with a trailing slash, and the same rawPath is later used to
        // recognise the folder's own entry.
        if (!rawPath.endsWith("/")) rawPath = rawPath + "/"
        val extra = ArrayList<Array<String>>()
        // Depth 1 asks for the folder plus its direct children only.
        extra.add(arrayOf("Depth", "1"))
        extra.add(arrayOf("Content-Type", "application/xml; charset=utf-8"))
        val payload = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<D:propfind xmlns:D=\"DAV:\"><D:prop>" +
                "<D:resourcetype/><D:getcontentlength/><D:getlastmodified/>" +
                "<D:creationdate/><D:displayname/>" +
                "</D:prop></D:propfind>"
        var live: DavLive? = null
        val xml: String
        try {
            live = openAuth(c, "PROPFIND", rawPath, payload.toByteArray(Charsets.UTF_8), extra)
            val code = live.resp.code
            // Reached only when the retry inside openAuth also got 401.
            if (code == 401) {
                return fail("密码不对（或者这个账号看不到这里）")
            }
            if (code == 403) {
                return fail("这台服务器不让我列这里")
            }
            // 200 is accepted as well as 207 Multi-Status.
            if (code != 207 && code != 200) {
                return fail("这台服务器不是 WebDAV（回了 " + code + "）")
            }
            xml = String(readAll(live), Charsets.UTF_8)
        } catch (e: Exception) {
            return fail("连不上 " + hostHead(c) + "：" + (e.message ?: ""))
        } finally {
            // live stays null if openAuth threw, and close(null) returns at once.
            close(live)
        }
        // A cheap check: a body without the word response anywhere is rejected before parsing.
        if (xml.indexOf("response") < 0) {
            return fail("返回的不是 WebDAV 的样子")
        }
        return rowsOf(xml, rawPath)
    }

    // 从响应 XML 里抽条目，吐成纯文本行。跳过目录自身。
    private fun rowsOf(xml: String, reqRaw: String): String {
        // Each row holds the folder flag, size, mtime in epoch milliseconds, encoded href and
        // name, joined by tabs. Rows are joined by newlines, with no trailing newline.
        val blocks = responseBlocks(xml)
        // Both sides are decoded and stripped of one trailing slash, so "/a%20b/" and "/a b"
        // match.
        val wantSelf = trimSlash(decodePath(reqRaw))
        val sb = StringBuilder()
        var n = 0
        for (block in blocks) {
            var href = tagValue(block, "href")
            if (href.length == 0) {
                continue
            }
            // href 可能是 "http://host/path"，取 path 部分。
            if (href.startsWith("http://") || href.startsWith("https://")) {
                val slash2 = href.indexOf('/', href.indexOf("//") + 2)
                href = if (slash2 < 0) "/" else href.substring(slash2)
            }
            val isDir = isCollection(block)
            // 自身条目：decode 后比较。
            if (trimSlash(decodePath(href)) == wantSelf) {
                continue
            }
            var size = 0L
            // Folders always report size 0, as do files with a missing or non-numeric length.
            if (!isDir) {
                size = tagValue(block, "getcontentlength").toLongOrNull() ?: 0L
            }
            val mtime = timeOf(block)
            val name = nameOf(block, href)
            if (sb.length > 0) {
                sb.append("\n")
            }
            sb.append(if (isDir) "1" else "0").append("\t")
            sb.append(size).append("\t")
            sb.append(mtime).append("\t")
            // encodeHref keeps existing escapes, so an already encoded href passes through
            // unchanged and a raw one gets encoded. The result can be handed back to list, get or
            // peek as the path.
            sb.append(encodeHref(href)).append("\t")
            sb.append(safeName(name))
            n = n + 1
            // Output stops after 3000 entries.
            if (n >= 3000) {
                break
            }
        }
        return sb.toString()
    }

    /**
     * Removes one trailing slash but leaves "/" as it is.
     */
    private fun trimSlash(s: String): String {
        if (s.length > 1 && s.endsWith("/")) {
            return s.substring(0, s.length - 1)
        }
        return s
    }

    // 名字里的控制字符压成空格，防破坏行格式。
    private fun safeName(s: String): String {
        val sb = StringBuilder()
        for (i in 0 until s.length) {
            val c = s[i]
            // Tab and newline are below ' ', so they cannot split a field or a row.
            if (c < ' ' || c == '\u007F') {
                sb.append(' ')
            } else {
                sb.append(c)
            }
        }
        return sb.toString()
    }

    // 显示用名字：displayname 优先，没有就从 href 的路径末段取。
    private fun nameOf(block: String, href: String): String {
        // Example: href "/music/A%20B/" with no displayname gives "A B".
        val dn = tagValue(block, "displayname")
        if (dn.length > 0) return dn
        var path = trimSlash(href)
        val slash = path.lastIndexOf('/')
        if (slash >= 0) path = path.substring(slash + 1)
        return decodePath(path)
    }

    // 修改时间：优先 getlastmodified（RFC1123），其次 creationdate（ISO）。标准库解。
    private fun timeOf(block: String): Long {
        val s = tagValue(block, "getlastmodified")
        if (s.length > 0) {
            val t = parseRfc1123(s)
            if (t > 0L) return t
        }
        val c = tagValue(block, "creationdate")
        if (c.length > 0) {
            val t = parseIso(c)
            if (t > 0L) return t
        }
        return 0L
    }

    /**
     * Uses English day and month names whatever the device locale, and reads the zone from the
     * text; any parse failure gives 0.
     */
    private fun parseRfc1123(s: String): Long {
        try {
            val fmt = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
            fmt.setTimeZone(TimeZone.getTimeZone("GMT"))
            val d = fmt.parse(s.trim()) ?: return 0L
            return d.time
        } catch (e: Exception) { }
        return 0L
    }

    /**
     * Keeps only the first 19 characters (yyyy-MM-ddTHH:mm:ss), dropping fractions and any zone
     * suffix, and reads the result as GMT.
     */
    private fun parseIso(s: String): Long {
        var t = s.trim()
        if (t.length > 19) t = t.substring(0, 19)
        try {
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            fmt.setTimeZone(TimeZone.getTimeZone("GMT"))
            val d = fmt.parse(t) ?: return 0L
            return d.time
        } catch (e: Exception) { }
        return 0L
    }

    // 本地元素名：去掉属性和命名空间前缀，只取标签名。
    private fun localName(tag: String): String {
        // Example: "lp1:getlastmodified attr" gives "getlastmodified"; a tag with no prefix comes
        // back unchanged.
        var t = tag
        val sp = t.indexOf(' ')
        if (sp >= 0) {
            t = t.substring(0, sp)
        }
        val colon = t.indexOf(':')
        if (colon >= 0) {
            t = t.substring(colon + 1)
        }
        return t
    }

    // 从 XML 里切出每个 <D:response>...</D:response> 的内部文本（按本地名匹配标签，
    // 容忍命名空间前缀）。不是完整 XML 解析，够 PROPFIND 这种结构用。
    private fun responseBlocks(xml: String): ArrayList<String> {
        val out = ArrayList<String>()
        var i = 0
        while (i < xml.length) {
            val lt0 = xml.indexOf('<', i)
            if (lt0 < 0) break
            val gt = xml.indexOf('>', lt0 + 1)
            if (gt < 0) break
            // '<' 与 '>' 之间的标签文本。
            val openTag = xml.substring(lt0 + 1, gt)
            // Closing tags, processing instructions, comments or doctypes, and self-closing tags
            // are never taken as the start of a response.
            if (!openTag.startsWith("/") && !openTag.startsWith("?") &&
                !openTag.startsWith("!") && !openTag.endsWith("/")) {
                val name = localName(openTag)
                if (name == "response") {
                    val start = gt + 1
                    var j = start
                    var end = -1
                    // 顺着找配对的 </ ... response>。
                    while (j < xml.length) {
                        // Nested tags inside the block are skipped, and the first closing tag
                        // whose local name is response ends the block, so response elements must
                        // not nest.
                        val lt = xml.indexOf("</", j)
                        if (lt < 0) break
                        val gt2 = xml.indexOf('>', lt + 2)
                        if (gt2 < 0) break
                        val endTag = xml.substring(lt + 2, gt2)
                        if (localName(endTag) == "response") {
                            end = lt
                            // Scanning resumes after this closing tag, so the next search starts
                            // past the block.
                            i = gt2 + 1
                            break
                        }
                        j = gt2 + 1
                    }
                    if (end >= 0) {
                        out.add(xml.substring(start, end))
                        continue
                    }
                    // An unclosed response stops the whole scan, dropping that block and anything
                    // after it.
                    break
                }
            }
            i = gt + 1
        }
        return out
    }

    // 取块里第一个本地名为 name 的开标签内容（到随后第一个 </ 为止）。
    private fun tagValue(block: String, name: String): String {
        // Returns the text from the end of the open tag to the next "</" after it. For
        // resourcetype, this includes child markup such as <D:collection/>. It returns "" when no
        // matching non-self-closing tag exists.
        var i = 0
        while (i < block.length) {
            val lt0 = block.indexOf('<', i)
            if (lt0 < 0) break
            val gt = block.indexOf('>', lt0 + 1)
            if (gt < 0) break
            val openTag = block.substring(lt0 + 1, gt)
            i = gt + 1
            // Self-closing tags such as <D:getcontentlength/> hold no value and are passed over.
            if (openTag.startsWith("/") || openTag.endsWith("/")) continue
            val tn = localName(openTag)
            if (tn == name) {
                val lt = block.indexOf("</", i)
                if (lt < 0) return ""
                return unesc(block.substring(i, lt))
            }
        }
        return ""
    }

    // 是否 <resourcetype> 里含 <...collection/> （即目录）。
    private fun isCollection(block: String): Boolean {
        // Example: "<D:collection/>" inside resourcetype marks a folder. Unescaping cannot make or
        // break the word, so tagValue's text serves.
        return tagValue(block, "resourcetype").indexOf("collection") >= 0
    }

    /**
     * &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<". Numeric character
     * references are left unchanged.
     */
    private fun unesc(s: String): String {
        if (s.indexOf('&') < 0) return s
        return s.replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"").replace("&apos;", "'")
            .replace("&amp;", "&")
    }

    // 整文件 GET 下到 destFile：先写进 destFile.part，已有的段用 Range 续传，收齐后改名。
    fun get(cfgJson: String, path: String, destFile: String): String {
        val c = parseCfg(cfgJson)
        if (c.err.length > 0) {
            return fail(c.err)
        }
        val rawPath = if (path.length == 0) c.rawBase else path
        val out = File(destFile)
        val seg = File(destFile + ".part")
        // The progress fields are object-wide and are reset at the start of each get().
        cancelWant = false
        active = true
        totalBytes = 0L
        var live: DavLive? = null
        try {
            // Any non-empty file at destFile counts as finished, without contacting the server.
            if (out.exists() && out.length() > 0L) {
                // 已完整在磁盘上：幂等返回。
                doneBytes = out.length()
                return "OK\t" + out.length() + "\t" + out.getAbsolutePath()
            }
            // Example: a 3000-byte .part sends "Range: bytes=3000-" and appends the new bytes to
            // it.
            var have = if (seg.exists() && seg.length() > 0L) seg.length() else 0L
            doneBytes = have
            val extra = ArrayList<Array<String>>()
            if (have > 0L) {
                extra.add(arrayOf("Range", "bytes=" + have + "-"))
            }
            live = openAuth(c, "GET", rawPath, null, extra)
            var code = live.resp.code
            if (code == 416) {
                // 段已经是完整大小（上次全收齐了、差一次改名）：直接转正成最终文件。
                if (have > 0L && seg.renameTo(out)) {
                    return "OK\t" + out.length() + "\t" + out.getAbsolutePath()
                }
                return fail("服务器上已经没有这个文件了")
            }
            if (code == 401) {
                return fail("密码不对，下不了这首")
            }
            if (code == 403) {
                return fail("这台服务器不让我读这个文件")
            }
            if (code == 404) {
                return fail("服务器上已经没有这个文件了")
            }
            if (code != 200 && code != 206) {
                return fail("取这个文件失败（" + code + "）")
            }
            // 服务器不认续传（回 200）：段头不能接着写，废段重下。
            if (code == 200 && have > 0L) {
                close(live)
                live = null
                seg.delete()
                have = 0L
                doneBytes = 0L
                // The retry sends no Range, so the body is the whole file and goes into a fresh
                // .part.
                live = openAuth(c, "GET", rawPath, null, null)
                code = live.resp.code
                if (code != 200 && code != 206) {
                    return fail("取这个文件失败（" + code + "）")
                }
            }
            // A total of 0 means unknown, which skips the size check below.
            totalBytes = totalOf(live.resp)
            val inp = live.inp ?: return fail("连接断了")
            // Append when resuming, so the new bytes follow the existing segment.
            val fo = FileOutputStream(seg, have > 0L)
            var wrote = 0L
            try {
                wrote = streamInto(inp, live.resp, fo)
                fo.flush()
            } finally {
                try {
                    fo.close()
                } catch (e: Exception) { }
            }
            // On cancel or a dropped connection the .part file stays, so the next get() resumes
            // from its length.
            if (wrote < 0L) {
                return if (cancelWant) fail("下载取消了") else fail("下载断了")
            }
            // 完整性：有总长就核一下，不够就留着当断点续传的前半截。
            if (totalBytes > 0L && (have + wrote) != totalBytes) {
                return fail("下载不完整")
            }
            try {
                // Clears a possibly empty leftover at destFile before the rename.
                out.delete()
            } catch (e: Exception) { }
            if (!seg.renameTo(out)) {
                return fail("下载好的文件放不进缓存目录")
            }
            doneBytes = out.length()
            return "OK\t" + out.length() + "\t" + out.getAbsolutePath()
        } catch (e: Exception) {
            // Socket, TLS and file errors all end here, and the .part file is kept.
            return fail("连不上 " + hostHead(c) + "：" + (e.message ?: ""))
        } finally {
            close(live)
            active = false
        }
    }

    // 总大小：206 看 Content-Range 尾的 /总数，200 看 Content-Length。
    private fun totalOf(r: DavResp): Long {
        if (r.code == 206) {
            val cr = r.header("content-range")
            val slash = cr.indexOf('/')
            if (slash >= 0) {
                return cr.substring(slash + 1).toLongOrNull() ?: 0L
            }
            return 0L
        }
        return r.header("content-length").toLongOrNull() ?: 0L
    }

    // 把响应体（chunked 或定长）灌进 fo，返回写入字节数；断连或取消返 -1。
    private fun streamInto(inp: BufferedInputStream, r: DavResp, fo: FileOutputStream): Long {
        val te = r.header("transfer-encoding").lowercase(Locale.ROOT).indexOf("chunked")
        var wrote = 0L
        val tmp = ByteArray(CHUNK)
        if (te >= 0) {
            while (true) {
                val sizeLine = readLine(inp) ?: return -1L
                val len = chunkSizeOf(sizeLine).toLong()
                if (len <= 0L) {
                    return wrote // 0 收尾；负值也按完成（已写够前面的段）
                }
                var left = len
                while (left > 0L) {
                    // Never reads past the current chunk, so the CRLF after the chunk is not
                    // written into the file.
                    val rlen = if (left > CHUNK) CHUNK else left.toInt()
                    val n = inp.read(tmp, 0, rlen)
                    if (n < 0) {
                        return -1L
                    }
                    fo.write(tmp, 0, n)
                    wrote += n
                    doneBytes += n
                    left -= n
                }
                readLine(inp) // 段尾 CRLF
                // Cancellation is checked once per chunk here, and once per read in the
                // length-delimited loop below.
                if (cancelWant) return -1L
            }
        }
        // A positive Content-Length is read exactly. Otherwise remain is -1 and reading runs until
        // the server closes the connection.
        var remain = r.header("content-length").toLongOrNull() ?: -1L
        if (remain <= 0L) {
            remain = -1L
        }
        // remain 为 -1 表示长度未知，读到断为止。
        while (remain != 0L) {
            val rlen = if (remain > 0L && remain < CHUNK) remain.toInt() else CHUNK
            val n = inp.read(tmp, 0, rlen)
            if (n < 0) {
                // End of stream before the announced length counts as a drop (-1); with an unknown
                // length it is the normal end.
                return if (remain > 0L) -1L else wrote
            }
            fo.write(tmp, 0, n)
            wrote += n
            doneBytes += n
            if (remain > 0L) remain -= n
            if (cancelWant) return -1L
        }
        return wrote
    }

    // 只拉文件头部一小段（Range bytes=0-1048575，约 1MB）到 destFile，读内嵌封面用。
    fun peek(cfgJson: String, path: String, destFile: String): String {
        val c = parseCfg(cfgJson)
        if (c.err.length > 0) {
            return fail(c.err)
        }
        val rawPath = if (path.length == 0) c.rawBase else path
        val out = File(destFile)
        var live: DavLive? = null
        try {
            val extra = ArrayList<Array<String>>()
            extra.add(arrayOf("Range", "bytes=0-" + (PROBE_BYTES - 1)))
            live = openAuth(c, "GET", rawPath, null, extra)
            // A 200 response to the Range request is accepted too, and only its first PROBE_BYTES
            // are kept.
            val code = live.resp.code
            if (code == 401) {
                return fail("密码不对，读不到这首的封面")
            }
            if (code == 403) {
                return fail("这台服务器不让我读这个文件")
            }
            if (code == 404) {
                return fail("服务器上已经没有这个文件了")
            }
            if (code != 200 && code != 206) {
                return fail("取这个文件失败（" + code + "）")
            }
            val inp = live.inp ?: return fail("连接断了")
            // Overwrites destFile directly; no .part file is used and nothing is resumed here.
            val fo = FileOutputStream(out)
            var left = PROBE_BYTES
            val tmp = ByteArray(CHUNK)
            try {
                val te = live.resp.header("transfer-encoding").lowercase(Locale.ROOT).indexOf("chunked")
                if (te >= 0) {
                    while (left > 0L) {
                        val sizeLine = readLine(inp) ?: break
                        val len = chunkSizeOf(sizeLine).toLong()
                        if (len <= 0L) {
                            break
                        }
                        var cl = len
                        while (cl > 0L && left > 0L) {
                            // Copies the smaller of what is left in the chunk and what is left of
                            // the probe.
                            val want = if (cl < left) cl else left
                            val rlen = if (want > CHUNK) CHUNK else want.toInt()
                            val n = inp.read(tmp, 0, rlen)
                            if (n < 0) {
                                break
                            }
                            fo.write(tmp, 0, n)
                            cl -= n
                            left -= n
                        }
                        // Stops once the probe is full or a chunk ended short; the rest of the
                        // body is dropped when the socket closes.
                        if (left <= 0L || cl > 0L) break
                        readLine(inp)
                    }
                } else {
                    while (left > 0L) {
                        val rlen = if (left < CHUNK) left.toInt() else CHUNK
                        val n = inp.read(tmp, 0, rlen)
                        if (n < 0) {
                            break
                        }
                        fo.write(tmp, 0, n)
                        left -= n
                    }
                }
                fo.flush()
            } finally {
                try {
                    fo.close()
                } catch (e: Exception) { }
            }
            if (out.length() <= 0L) {
                return fail("这台服务器没给出文件内容")
            }
            return "OK\t" + out.length() + "\t" + out.getAbsolutePath()
        } catch (e: Exception) {
            // On error, the partial probe file is removed.
            try {
                out.delete()
            } catch (e2: Exception) { }
            return fail("连不上 " + hostHead(c) + "：" + (e.message ?: ""))
        } finally {
            close(live)
        }
    }

    // 探测本机局域网 IPv4。
    fun lanIp(): String {
        // Returns the first site-local IPv4 address (10.x, 172.16–31.x or 192.168.x) of an
        // interface that is up and not loopback, in enumeration order. It returns "" when there is
        // none or on error.
        try {
            val en = NetworkInterface.getNetworkInterfaces()
            while (en.hasMoreElements()) {
                val ni = en.nextElement() ?: continue
                if (!ni.isUp || ni.isLoopback) {
                    continue
                }
                val ads = ni.inetAddresses
                while (ads.hasMoreElements()) {
                    val a = ads.nextElement() ?: continue
                    if (a is Inet4Address && a.isSiteLocalAddress) {
                        return a.hostAddress ?: ""
                    }
                }
            }
        } catch (e: Exception) { }
        return ""
    }

    // 读本地文件的标题、艺术家、专辑、时长（毫秒）、音轨号，Tab 分隔。
    fun metaOf(filePath: String): String {
        val r = MediaMetadataRetriever()
        try {
            r.setDataSource(filePath)
            val title = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE) ?: ""
            val artist = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) ?: ""
            val album = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM) ?: ""
            val duration = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            val track = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER)
            // A missing or non-numeric duration or track becomes 0, so a track such as "3/12" also
            // gives 0.
            val durationMs = if (duration != null) (duration.toLongOrNull() ?: 0L) else 0L
            val trackNo = if (track != null) (track.toLongOrNull() ?: 0L) else 0L
            return title + "\t" + artist + "\t" + album + "\t" + durationMs + "\t" + trackNo
        } catch (e: Exception) {
            // Any failure, such as an unreadable file, still yields five tab-separated fields.
            return "\t\t\t0\t0"
        } finally {
            try {
                r.release()
            } catch (e: Exception) { }
        }
    }
}
