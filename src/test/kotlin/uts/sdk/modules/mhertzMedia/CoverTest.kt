/*
 * Exercises cover art in mhertz-media. An embedded picture is read into a JPEG in the cover cache,
 * and an online image is cached under an id. The tests also check the cache's index, size, delete
 * and clear calls, colour sampling and tinted or blurred backdrops, and writing covers into audio
 * files from a JSON map. Calls with an immediate answer go through media; calls that answer
 * through a callback go through onMain, which also asserts that callback runs on the main looper.
 * Fixtures are a WAV from support.wav and PNGs painted pixel by pixel.
 */
package uts.sdk.modules.mhertzMedia

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import io.dcloud.uts.UTSCallback
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import support.Host
import support.wav
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class CoverTest {
    private val dir = Files.createTempDirectory("cover").toFile()

    private fun media(id: Int, vararg args: Any?) = Host.call("mhertz-media", id, *args)

    private fun image(name: String, w: Int, h: Int, paint: (Int, Int) -> Int): File {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        for (x in 0 until w) for (y in 0 until h) bmp.setPixel(x, y, paint(x, y))
        // PNG is lossless, so the painted colours read back exactly.
        return File(dir, name).apply { outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    /** Calls an async job; its callback must run on the main looper. */
    private fun onMain(id: Int, vararg args: Any?): List<Any?> {
        var got: List<Any?>? = null
        // The callback is appended after the caller's arguments, so the module receives it last.
        media(id, *args, UTSCallback { got = it.toList(); assertEquals(Looper.getMainLooper(), Looper.myLooper()) })
        return Host.awaitMain { got }
    }

    @Test
    fun readsEmbeddedCoversIntoTheCache() {
        val song = wav(File(dir, "song.wav"))
        // writeCover answers an empty string on success; the 400×200 cover lets the scaling below
        // be checked.
        assertEquals("", TagWriter.writeCover(song.path, image("big.png", 400, 200) { _, _ -> Color.RED }.path))
        val coverDir = media(29) as String
        assertTrue(coverDir.startsWith("file://") && coverDir.endsWith("/mhertz-covers"))
        // Method 19 clears the cache before the test, as its later use shows (size 0 afterwards).
        onMain(19)

        // Arguments are source URI, cache folder, key and size limit; the result path is the
        // folder URI plus key.jpg.
        val r = onMain(16, "file://" + song.path, coverDir, "k1", 100)[0] as CoverResult
        assertEquals(listOf(true, "$coverDir/k1.jpg"), listOf(r.ok, r.path))
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(r.path.removePrefix("file://"), opts)
        // 400×200 scaled to a limit of 100 keeps its 2:1 aspect: 100×50.
        assertEquals(listOf(100, 50), listOf(opts.outWidth, opts.outHeight))
        song.delete() // a second call no longer reads the audio
        assertTrue((media(15, song.path, coverDir, "k1", 100) as CoverResult).ok)
        // A WAV without a cover fails with a message and leaves no k2.jpg behind.
        val none = media(15, wav(File(dir, "plain.wav")).path, coverDir, "k2", 100) as CoverResult
        assertFalse(none.ok)
        assertTrue(none.message.isNotEmpty())
        assertFalse(File(coverDir.removePrefix("file://"), "k2.jpg").exists())

        assertEquals("", media(30, "$dir/none.png", "42"))
        assertEquals("online_42.jpg", media(30, "file://" + image("online.png", 8, 8) { _, _ -> Color.BLUE }.path, "42"))
        assertTrue(media(32, "online_42.jpg") as Boolean)
        val index = JSONObject(onMain(17)[0] as String)
        // The index maps each cache file name without .jpg to its full URI.
        assertEquals(listOf("$coverDir/k1.jpg", "$coverDir/online_42.jpg"), listOf(index.getString("k1"), index.getString("online_42")))
        val bytes = File(coverDir.removePrefix("file://")).listFiles()!!.sumOf { it.length() }
        // Method 18 reports exactly the sum of the file sizes in the cache folder.
        assertEquals(bytes, (onMain(18)[0] as Number).toLong())
        assertTrue(media(31, "online_42.jpg") as Boolean)
        // After method 31 deletes the file, method 32 reports it gone.
        assertFalse(media(32, "online_42.jpg") as Boolean)
        onMain(19)
        assertEquals(0L, (onMain(18)[0] as Number).toLong())
    }

    @Test
    fun coloursBackdropsAndWashes() {
        // A single-colour image gives back exactly that colour as uppercase #RRGGBB.
        assertEquals("#3366CC", media(23, image("one.png", 300, 300) { _, _ -> Color.rgb(0x33, 0x66, 0xCC) }.path))
        assertEquals("", media(23, File(dir, "none.png").path))
        // Vertical stripes 10 px wide alternate between red and blue, so blurring visibly mixes
        // them.
        val src = image("stripes.png", 200, 120) { x, _ -> if (x / 10 % 2 == 0) Color.rgb(200, 40, 40) else Color.rgb(20, 20, 160) }.path
        val outs = listOf(media(24, src), media(12, src, true), media(12, src, false)).map { it as String }
        // Mean of red plus blue along the middle row, used as a rough brightness of each output.
        val means = outs.map { path ->
            val bmp = BitmapFactory.decodeFile(path)!!
            (0 until bmp.width).sumOf { Color.red(bmp.getPixel(it, bmp.height / 2)) + Color.blue(bmp.getPixel(it, bmp.height / 2)) } / bmp.width
        }
        // Methods 24, 12 with true and 12 with false each write a different file.
        assertEquals(3, outs.toSet().size)
        // The method 12 output with true is darker than the method 24 output, which is darker than
        // the method 12 output with false.
        assertTrue(means.toString(), means[1] < means[0] && means[0] < means[2])
        val blurred = BitmapFactory.decodeFile(outs[0])!!
        // The centre pixel is no longer pure stripe red, so the stripes were mixed.
        assertNotEquals(Color.rgb(200, 40, 40), blurred.getPixel(blurred.width / 2, blurred.height / 2))
        assertEquals("", media(24, File(dir, "none.png").path))
    }

    @Test
    fun writesCoversIntoFiles() {
        val song = wav(File(dir, "a.wav"))
        image("c.png", 20, 20) { _, _ -> Color.GREEN }
        // The JSON maps an audio path to an image name inside the folder; the answer maps each
        // path to "" on success or to a message.
        val answer = JSONObject(media(34, "file://$dir", JSONObject().put(song.path, "c.png").put("$dir/gone.wav", "c.png").toString()) as String)
        assertEquals("", answer.getString(song.path))
        assertTrue(answer.getString("$dir/gone.wav").isNotEmpty())
        assertTrue((media(15, song.path, "file://$dir", "a", 0) as CoverResult).ok)
        // Input that isn't JSON gives an empty object.
        assertEquals("{}", media(34, "file://$dir", "not json"))
    }
}
