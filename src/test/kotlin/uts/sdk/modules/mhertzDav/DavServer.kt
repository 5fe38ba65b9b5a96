/*
 * Starts one lighttpd process with WebDAV for the mhertzDav tests, serving a temporary root on a
 * free loopback port, and stops it when the JVM exits. Initialisation runs once, on first access
 * to the object. It creates the folders, writes a digest password file and the config, launches
 * the server and blocks until the port accepts connections. cfg builds a JSON object with url,
 * user and pass for a path under base, and file places deterministic bytes on the server.
 */
package uts.sdk.modules.mhertzDav

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.security.MessageDigest

/** Debian's lighttpd with mod_webdav on 127.0.0.1: Digest under /music, Basic under /basic. */
object DavServer {
    val dir: File = Files.createTempDirectory("dav").toFile()
    val root = File(dir, "root")
    /**
     * Binding port 0 makes the OS pick a free port; the socket is then closed so lighttpd can bind
     * that port.
     */
    val port = ServerSocket(0).use { it.localPort }
    val base = "http://127.0.0.1:$port"
    private val process: Process

    fun cfg(path: String, user: String = "u", pass: String = "pw") =
        "{\"url\":\"$base$path\",\"user\":\"$user\",\"pass\":\"$pass\"}"

    fun file(path: String, size: Int): ByteArray {
        val f = File(root, path)
        f.parentFile.mkdirs()
        // Each byte is computed from its index, so tests can compare downloaded data with the
        // returned array.
        val bytes = ByteArray(size) { (it * 31 + it / 7).toByte() }
        f.writeBytes(bytes)
        return bytes
    }

    init {
        // Each folder matches its own config rule (digest auth, basic auth, denied access, WebDAV
        // off, bandwidth limit); the music folder name contains a space and a non-ASCII letter.
        for (d in listOf("music/Pop Ä", "basic", "forbidden", "plain", "slow")) File(root, d).mkdirs()
        // An htdigest line is user:realm:hash, where the hash is the lowercase hex MD5 of
        // "user:realm:password"; realm dav must match the auth.require entries, which share this
        // one password file.
        val ha1 = MessageDigest.getInstance("MD5").digest("u:dav:pw".toByteArray()).joinToString("") { "%02x".format(it) }
        File(dir, "htdigest").writeText("u:dav:$ha1\n")
        File(dir, "conf").writeText(
            """
            server.document-root = "$root"
            server.port = $port
            server.bind = "127.0.0.1"
            server.modules = ("mod_access", "mod_webdav", "mod_auth", "mod_authn_file")
            server.errorlog = "$dir/error.log"
            webdav.activate = "enable"
            auth.backend = "htdigest"
            auth.backend.htdigest.userfile = "$dir/htdigest"
            auth.require = ( "/music/" => ("method" => "digest", "realm" => "dav", "require" => "valid-user"),
                             "/basic/" => ("method" => "basic", "realm" => "dav", "require" => "valid-user") )
            ${'$'}HTTP["url"] =~ "^/forbidden/" { url.access-deny = ("") }
            ${'$'}HTTP["url"] =~ "^/plain/" { webdav.activate = "disable" }
            ${'$'}HTTP["url"] =~ "^/slow/" { connection.kbytes-per-second = 64 }
            """.trimIndent()
        )
        // -D keeps lighttpd in the foreground so the Process stays alive, and its output goes to
        // out.log.
        process = ProcessBuilder("/usr/sbin/lighttpd", "-D", "-f", "$dir/conf").redirectErrorStream(true)
            .redirectOutput(File(dir, "out.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val end = System.currentTimeMillis() + 10_000
        // Polls every 50 ms for up to 10 s; on timeout, the server log becomes the exception
        // message.
        while (true) {
            try { Socket("127.0.0.1", port).close(); break } catch (e: Exception) {
                if (System.currentTimeMillis() > end) throw IllegalStateException(File(dir, "out.log").readText())
                Thread.sleep(50)
            }
        }
    }
}
