/*
 * Drives the mhertz-dav module through the host bridge against the DavServer fixture. The tests
 * cover listing folders, the message for each list and download failure, and downloads that reuse
 * a finished file or turn a complete .part file into the final file. They also cover peeking at a
 * file's head, async status with cancel and resume, reading local tags, and the cache folder's
 * size, delete and clear calls. song lives under a folder and file name with non-ASCII characters
 * and a space, so server paths come back percent-encoded. Results are cast to the module's result
 * types.
 */
package uts.sdk.modules.mhertzDav

import android.media.MediaMetadataRetriever
import io.dcloud.uts.UTSArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import support.Host
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class DavTest {
    /**
     * DavServer is referenced as an object, so every instance of this class shares one server and
     * the files registered on it.
     */
    private val server = DavServer
    /**
     * At 1_200_000 bytes, song is longer than the 1024 * 1024 = 1_048_576-byte head that method 4
     * writes, so the peek check compares a strict prefix.
     */
    private val song = server.file("music/Pop Ä/sông 1.mp3", 1_200_000)
    /**
     * JUnit makes a new instance per test method, so each test gets its own empty destination
     * folder.
     */
    private val dest = Files.createTempDirectory("dest").toFile()

    /**
     * Keeps the first element of what Host.callBack returns; list and download cast that element
     * to the module's result type.
     */
    private fun dav(id: Int, vararg args: Any?) = Host.callBack("mhertz-dav", id, *args)[0]

    /**
     * An empty path lists the folder named in the config itself, as the first call in
     * listsFoldersWithDigestAndBasic shows.
     */
    private fun list(cfg: String, path: String = "") = dav(1, cfg, path) as DavListResult

    private fun download(cfg: String, path: String, to: File) = dav(2, cfg, path, to.path) as DavGetResult

    @Test
    fun listsFoldersWithDigestAndBasic() {
        server.file("music/a.txt", 3)
        val top = list(server.cfg("/music"))
        assertTrue(top.message, top.ok)
        // Only the direct children of /music come back, not the mp3 inside the subfolder; they are
        // sorted because listing order is not compared.
        assertEquals(listOf("Pop Ä", "a.txt"), top.entries.map { it.name }.sorted())
        val pop = top.entries.first { it.dir }
        // Folder paths are absolute, percent-encoded as UTF-8 (Ä becomes %C3%84, the space %20)
        // and end with a slash; the next call passes this string back as the path.
        assertEquals("/music/Pop%20%C3%84/", pop.path)
        val inner = list(server.cfg("/music"), pop.path)
        val e = inner.entries.single()
        assertEquals(listOf(false, 1_200_000L, "sông 1.mp3"), listOf(e.dir, e.size.toLong(), e.name))
        // mtime is in milliseconds, so a real timestamp is far above 1_600_000_000_000; zero or a
        // value in seconds fails here.
        assertTrue(e.mtime.toLong() > 1_600_000_000_000L)
        server.file("basic/b.mp3", 10)
        assertEquals("b.mp3", list(server.cfg("/basic/")).entries.single().name)
    }

    @Test
    fun listErrorsGiveTheirMessages() {
        // Each config maps to its exact message: a wrong password, a folder the server forbids, an
        // empty url, and port 70000, which is above the highest port 65535.
        val cases = mapOf(
            server.cfg("/music", pass = "wrong") to "密码不对（或者这个账号看不到这里）",
            server.cfg("/forbidden") to "这台服务器不让我列这里",
            "{\"url\":\"\"}" to "地址是空的",
            "{\"url\":\"http://127.0.0.1:70000/x\"}" to "端口不对"
        )
        for ((cfg, message) in cases) {
            val r = list(cfg)
            assertFalse(r.ok)
            assertEquals(message, r.message)
        }
        // Only the fixed prefix is compared, because the rest of the message varies.
        assertTrue(list(server.cfg("/plain")).message.startsWith("这台服务器不是 WebDAV（回了 "))
    }

    @Test
    fun downloadsPeeksAndPromotesAFullPart() {
        // The encoded path of song, exactly as listing returns it.
        val path = "/music/Pop%20%C3%84/s%C3%B4ng%201.mp3"
        val to = File(dest, "song.mp3")
        val r = download(server.cfg("/music"), path, to)
        assertTrue(r.message, r.ok)
        assertEquals(1_200_000L, r.bytes.toLong())
        assertArrayEquals(song, to.readBytes())
        // Already there: answered without the server (nothing listens on port 1).
        assertTrue(download("{\"url\":\"http://127.0.0.1:1/music\"}", path, to).ok)

        val promoted = File(dest, "full.mp3")
        // A .part file that already holds every byte is turned into the final file, and the
        // reported size is still 1_200_000.
        File(promoted.path + ".part").writeBytes(song)
        assertEquals(1_200_000L, download(server.cfg("/music"), path, promoted).bytes.toLong())
        assertArrayEquals(song, promoted.readBytes())

        val missing = download(server.cfg("/music"), "/music/none.mp3", File(dest, "none.mp3"))
        assertEquals("服务器上已经没有这个文件了", missing.message)
        // Download failures have their own messages, distinct from the list messages for the same
        // causes.
        assertEquals("密码不对，下不了这首", download(server.cfg("/music", pass = "x"), path, File(dest, "x.mp3")).message)

        val head = File(dest, "head.mp3")
        val p = dav(4, server.cfg("/music"), path, head.path) as DavGetResult
        assertTrue(p.ok)
        // copyOf truncates song to 1_048_576 bytes, the only part method 4 writes.
        assertArrayEquals(song.copyOf(1024 * 1024), head.readBytes())
    }

    @Test
    fun statusCancelAndResume() {
        val bytes = server.file("slow/long.mp3", 400_000)
        val to = File(dest, "long.mp3")
        var result: DavGetResult? = null
        davDownloadAsync(server.cfg("/slow"), "/slow/long.mp3", to.path) { result = it }
        // Polls method 0 until a download is active and has received some bytes; takeIf yields
        // null until then, so the cancel below lands mid-transfer.
        Host.awaitMain { (Host.call("mhertz-dav", 0) as DavDlInfo).takeIf { it.active && it.bytes.toLong() > 0 } }
        val status = Host.call("mhertz-dav", 0) as DavDlInfo
        // total already equals the full file size while the transfer is still running.
        assertEquals(400_000L, status.total.toLong())
        Host.call("mhertz-dav", 3)
        // Method 3 cancels, and the async callback then gets a failed result carrying the cancel
        // message.
        assertEquals("下载取消了", Host.awaitMain { result }.message)
        val part = File(to.path + ".part")
        // The .part file stays on disk with some data but not the whole file: between 1 and
        // 399_999 of the 400_000 bytes.
        assertTrue(part.length() in 1..399_999)
        val resumed = download(server.cfg("/slow"), "/slow/long.mp3", to)
        assertTrue(resumed.message, resumed.ok)
        assertArrayEquals(bytes, to.readBytes())
        // Once the download has finished, method 0 reports no active download.
        assertFalse((Host.call("mhertz-dav", 0) as DavDlInfo).active)
    }

    @Test
    fun readsLocalMeta() {
        val f = File(dest, "m.mp3").apply { writeBytes(ByteArray(10)) }
        for ((key, value) in mapOf(MediaMetadataRetriever.METADATA_KEY_TITLE to "T", MediaMetadataRetriever.METADATA_KEY_ARTIST to "A",
            MediaMetadataRetriever.METADATA_KEY_ALBUM to "B", MediaMetadataRetriever.METADATA_KEY_DURATION to "1234",
            MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER to "7")) ShadowMediaMetadataRetriever.addMetadata(f.path, key, value)
        val m = dav(5, f.path) as DavMeta
        // Duration and track number come back as numbers parsed from the metadata strings.
        assertEquals(listOf("T", "A", "B", 1234L, 7L), listOf(m.title, m.artist, m.album, m.durationMs.toLong(), m.trackNo.toLong()))
        val none = dav(5, File(dest, "nothing.mp3").path) as DavMeta
        // A file with no registered metadata gives empty strings and zero duration.
        assertEquals(listOf("", "", "", 0L), listOf(none.title, none.artist, none.album, none.durationMs.toLong()))
    }

    @Test
    fun cacheFolderSizeDeleteBytesAndClear() {
        val dir = File(Host.call("mhertz-dav", 6) as String)
        assertEquals(CACHE_DIR_NAME, dir.name)
        assertTrue(dir.isDirectory)
        // Method 10 clears leftovers first, so the sizes below start from zero.
        Host.call("mhertz-dav", 10)
        val a = File(dir, "a.mp3").apply { writeBytes(ByteArray(100)) }
        File(dir, "sub").mkdirs()
        File(dir, "sub/b.mp3").writeBytes(ByteArray(50))
        assertEquals(100L, (Host.call("mhertz-dav", 7, a.path) as Number).toLong())
        // Method 7 counts 0 for a folder even though it holds b.mp3.
        assertEquals(0L, (Host.call("mhertz-dav", 7, File(dir, "sub").path) as Number).toLong())
        // Method 9 totals the cache recursively: 100 + 50 = 150.
        assertEquals(150L, (Host.call("mhertz-dav", 9) as Number).toLong())
        assertTrue(Host.call("mhertz-dav", 8, a.path) as Boolean)
        assertFalse(a.exists())
        // Method 10 clears and returns the bytes freed: after a.mp3 is deleted only sub/b.mp3's 50
        // remain.
        assertEquals(50L, (Host.call("mhertz-dav", 10) as Number).toLong())
        assertEquals(UTSArray<File>().size, dir.listFiles()!!.size)
    }
}
