/*
 * Provides low-level helpers for the WebDAV client. These cover byte-wise line reads and
 * fixed-length reads from a stream, percent-encoding and decoding of paths, and random tokens and
 * Base64. They also build an HTTP Authorization header from a 401 challenge. readLine reads one
 * byte per call, so the client passes it BufferedInputStream instances.
 */
package uts.sdk.modules.mhertzDav

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.util.Locale

/**
 * The longest line readLine returns; a longer line is cut, and the rest is read as the next line.
 */
private const val LINE_BUF = 16 * 1024

/** Reads one line (up to LINE_BUF bytes), dropping the trailing CR; null at end of stream. */
fun readLine(inp: InputStream): String? {
	val buf = ByteArray(LINE_BUF)
	var i = 0
	while (i < LINE_BUF) {
		val b = inp.read()
		if (b < 0) {
			if (i == 0) return null
			break
		}
		if (b == 10) break
		buf[i] = b.toByte()
		i++
	}
	// Drops a trailing CR, so both CRLF and bare LF endings work; each byte maps to one char
	// through ISO-8859-1.
	val end = if (i > 0 && buf[i - 1].toInt() == 13) i - 1 else i
	return String(buf, 0, end, StandardCharsets.ISO_8859_1)
}

/**
 * Reads up to n bytes and returns fewer, with no error, if the stream ends early. The starting
 * buffer capacity is capped at 1 MB.
 */
fun readFixed(inp: InputStream, n: Long): ByteArray {
	val out = ByteArrayOutputStream(if (n > 1024 * 1024) 1024 * 1024 else n.toInt())
	val buf = ByteArray(8192)
	var left = n
	while (left > 0) {
		val want = if (left > buf.size) buf.size else left.toInt()
		val got = inp.read(buf, 0, want)
		if (got < 0) break
		out.write(buf, 0, got)
		left -= got
	}
	return out.toByteArray()
}

private const val UNRESERVED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~"
private const val HEXD = "0123456789ABCDEF"
private const val HREF_KEEP = "!\$&'()*+,;=:@"

/**
 * Encodes every byte except unreserved characters and '/', so "a b/ü" becomes "a%20b/%C3%BC".
 * Unlike encodeHref, it also encodes '%'.
 */
fun encodePath(segment: String): String {
	val bytes = segment.toByteArray(StandardCharsets.UTF_8)
	val sb = StringBuilder()
	for (b in bytes) {
		val c = b.toInt() and 255
		val ch = c.toChar()
		if (UNRESERVED.indexOf(ch) >= 0 || ch == '/') {
			sb.append(ch)
		} else {
			sb.append('%')
			sb.append(HEXD[(c shr 4) and 0xF])
			sb.append(HEXD[c and 0xF])
		}
	}
	return sb.toString()
}

/** Percent-encodes an href, keeping existing %XX escapes and reserved sub-delimiters. */
fun encodeHref(path: String): String {
	val out = StringBuilder()
	val seg = StringBuilder()
	var i = 0
	while (i < path.length) {
		val ch = path[i]
		// Non-ASCII chars are collected into a run and encoded together, so surrogate pairs stay
		// whole in the UTF-8 output.
		if (ch.code > 127) {
			seg.append(ch)
			i++
			continue
		}
		if (seg.isNotEmpty()) {
			out.append(utf8Pct(seg.toString()))
			seg.setLength(0)
		}
		// Example: "/a%20b c" keeps the %20 and encodes the space, giving "/a%20b%20c"; a '%'
		// without two hex digits becomes %25.
		if (ch == '%' && i + 2 < path.length && hexVal(path[i + 1]) >= 0 && hexVal(path[i + 2]) >= 0) {
			out.append(ch)
			out.append(path[i + 1])
			out.append(path[i + 2])
			i += 3
			continue
		}
		if (UNRESERVED.indexOf(ch) >= 0 || ch == '/' || HREF_KEEP.indexOf(ch) >= 0) {
			out.append(ch)
		} else {
			out.append(utf8Pct(ch.toString()))
		}
		i++
	}
	if (seg.isNotEmpty()) {
		out.append(utf8Pct(seg.toString()))
	}
	return out.toString()
}

private fun utf8Pct(s: String): String {
	val sb = StringBuilder()
	for (b in s.toByteArray(StandardCharsets.UTF_8)) {
		val c = b.toInt() and 255
		sb.append('%')
		sb.append(HEXD[(c shr 4) and 0xF])
		sb.append(HEXD[c and 0xF])
	}
	return sb.toString()
}

/**
 * Collects bytes and decodes them once as UTF-8, so multi-byte escapes such as %C3%BC rebuild one
 * character. A '%' not followed by two hex digits stays literal.
 */
fun decodePath(p: String): String {
	if (p.indexOf('%') < 0) return p
	val out = ByteArrayOutputStream(p.length)
	var i = 0
	while (i < p.length) {
		val ch = p[i]
		if (ch == '%' && i + 2 < p.length) {
			val hi = hexVal(p[i + 1])
			val lo = hexVal(p[i + 2])
			if (hi < 0 || lo < 0) {
				val bb = ch.toString().toByteArray(StandardCharsets.UTF_8)
				out.write(bb, 0, bb.size)
				i++
				continue
			}
			out.write((hi shl 4) + lo)
			i += 3
		} else {
			// A surrogate pair (such as an emoji) is one code point and is written as one.
			val n = Character.charCount(p.codePointAt(i))
			val bb = p.substring(i, i + n).toByteArray(StandardCharsets.UTF_8)
			out.write(bb, 0, bb.size)
			i += n
		}
	}
	return String(out.toByteArray(), StandardCharsets.UTF_8)
}

private fun hexVal(c: Char): Int {
	if (c >= '0' && c <= '9') return c - '0'
	if (c >= 'A' && c <= 'F') return c - 'A' + 10
	if (c >= 'a' && c <= 'f') return c - 'a' + 10
	return -1
}

/**
 * Returns 16 random bytes as unpadded URL-safe Base64 (22 characters), used as the Digest cnonce.
 */
fun newToken(): String {
	val b = ByteArray(16)
	java.security.SecureRandom().nextBytes(b)
	return Base64.encodeToString(b, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}

/**
 * Base64 of the UTF-8 bytes with no line breaks, as a header value needs.
 */
fun b64Encode(s: String): String =
	Base64.encodeToString(s.toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP)

private fun hexOf(bytes: ByteArray): String {
	val sb = StringBuilder()
	for (b in bytes) {
		val c = b.toInt() and 255
		sb.append(HEXD[(c shr 4) and 0xF])
		sb.append(HEXD[c and 0xF])
	}
	return sb.toString()
}

/** Lower-case hex digest (as Digest auth wants) with MD5, or SHA-256 when [sha] is set; empty on failure. */
private fun digestHex(s: String, sha: Boolean): String = try {
	java.security.MessageDigest.getInstance(
		if (sha) "SHA-256" else "MD5"
	).digest(s.toByteArray(StandardCharsets.UTF_8)).let(::hexOf).lowercase(Locale.ROOT)
} catch (e: Exception) { "" }

/**
 * Finds key= in all-lowercase or all-uppercase form. A quoted value runs to the closing quote, and
 * an unquoted one runs to a space or comma. Example: for qop=auth,auth-int, the key qop gives
 * "auth".
 */
private fun challengeParam(chal: String, key: String): String {
	var i = chal.indexOf(key.lowercase(Locale.ROOT) + "=")
	if (i < 0) i = chal.indexOf(key.uppercase(Locale.ROOT) + "=")
	if (i < 0) return ""
	var j = i + key.length + 1
	if (j >= chal.length) return ""
	val quoted = chal[j] == '"'
	if (quoted) j++
	val sb = StringBuilder()
	while (j < chal.length) {
		val ch = chal[j]
		if (quoted) {
			if (ch == '"') break
			sb.append(ch)
		} else {
			if (ch == ' ' || ch == ',') break
			sb.append(ch)
		}
		j++
	}
	return sb.toString()
}

/** Builds a Digest authorization header from the challenge, falling back to Basic. */
fun authHeaderFor(
	challenge: String,
	method: String,
	uri: String,
	user: String,
	pass: String,
	cnonce: String
): String {
	// The word basic anywhere in the challenge, in any case, selects Basic.
	if (challenge.length == 0 || challenge.lowercase(Locale.ROOT).indexOf("basic") >= 0) {
		return "Basic " + b64Encode("$user:$pass")
	}
	val realm = challengeParam(challenge, "realm")
	val nonce = challengeParam(challenge, "nonce")
	val opaque = challengeParam(challenge, "opaque")
	val qop = challengeParam(challenge, "qop")
	val algo = challengeParam(challenge, "algorithm").uppercase(Locale.ROOT)
	// Any other algorithm value, or none, uses MD5.
	val useSha = algo == "SHA-256" || algo == "SHA-256-SESS"
	if (nonce.length == 0) {
		return "Basic " + b64Encode("$user:$pass")
	}
	// HA1 = H(user:realm:pass), for a -sess algorithm H(that:nonce:cnonce), and HA2 = H(METHOD:uri),
	// using MD5 or SHA-256.
	var ha1 = digestHex("$user:$realm:$pass", useSha)
	if (algo.endsWith("-SESS")) ha1 = digestHex("$ha1:$nonce:$cnonce", useSha)
	val ha2 = digestHex(method.uppercase(Locale.ROOT) + ":" + uri, useSha)
	// A qop containing auth selects qop=auth, with the nonce count fixed at 00000001.
	val useAuth = qop.indexOf("auth") >= 0
	val nc = if (useAuth) "00000001" else ""
	// With qop the response is H(HA1:nonce:nc:cnonce:auth:HA2), and without it H(HA1:nonce:HA2).
	val resp = if (useAuth) {
		digestHex("$ha1:$nonce:$nc:$cnonce:auth:$ha2", useSha)
	} else {
		digestHex("$ha1:$nonce:$ha2", useSha)
	}
	return buildString {
		append("Digest username=\"")
		append(user)
		append("\", realm=\"")
		append(realm)
		append("\", nonce=\"")
		append(nonce)
		append("\", uri=\"")
		append(uri)
		append("\"")
		// algorithm is written uppercased and unquoted, and only when the challenge named one.
		if (algo.isNotEmpty()) {
			append(", algorithm=")
			append(algo)
		}
		if (nc.isNotEmpty()) {
			append(", qop=auth, nc=")
			append(nc)
			append(", cnonce=\"")
			append(cnonce)
			append("\"")
		}
		append(", response=\"")
		append(resp)
		append("\"")
		if (opaque.isNotEmpty()) {
			append(", opaque=\"")
			append(opaque)
			append("\"")
		}
	}
}
