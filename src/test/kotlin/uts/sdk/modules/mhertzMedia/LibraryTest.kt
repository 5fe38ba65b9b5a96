/*
 * Exercises the library side of mhertz-media. System document pickers return content URIs plus the
 * file paths derived from them, and the picked URIs are kept as persisted permissions. The tests
 * also cover folder listing and missing-file checks, a MediaStore scan against FakeMediaStore, and
 * a stepwise folder index that reads tags and durations. Before each test a real Robolectric
 * activity becomes the uni activity: pickers start from it, and pick answers them through
 * UTSAndroid.dispatchActivityResult.
 */
package uts.sdk.modules.mhertzMedia

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore.Audio.Media
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import support.Host
import support.wav
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private lateinit var activity: Activity
    private val dir = Files.createTempDirectory("lib").toFile()
    /**
     * Document ids for this authority look like "primary:Music/a.mp3" or "1234-ABCD:x/b.flac",
     * which the module turns into file paths.
     */
    private val docs = "com.android.externalstorage.documents"

    @Before
    fun host() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The module starts its pickers from this activity, so it must be set before any pick.
        UTSAndroid.setUniActivity(activity)
    }

    private fun media(id: Int, vararg args: Any?) = Host.call("mhertz-media", id, *args)

    /** Answers the picker the module started; returns what its callback got. */
    private fun pick(id: Int, action: String, result: Int, data: Intent?): List<Any?> {
        var got: List<Any?>? = null
        media(id, io.dcloud.uts.UTSCallback { got = it.toList() })
        // The intent the module launched; its request code is what routes the answer back to the
        // module.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        UTSAndroid.dispatchActivityResult(started.requestCode, result, data)
        return Host.awaitMain { got }
    }

    @Test
    fun pickersGiveUrisAndPaths() {
        val ext = Environment.getExternalStorageDirectory().absolutePath
        val tree = DocumentsContract.buildTreeDocumentUri(docs, "primary:Music/Pop")
        // A picked tree gives its URI, its path under external storage, and an empty third
        // element.
        assertEquals(listOf(tree.toString(), "$ext/Music/Pop", ""), pick(8, Intent.ACTION_OPEN_DOCUMENT_TREE, Activity.RESULT_OK, Intent().setData(tree)))
        // A cancelled pick gives an empty string first.
        assertEquals("", pick(8, Intent.ACTION_OPEN_DOCUMENT_TREE, Activity.RESULT_CANCELED, null)[0])

        val a = DocumentsContract.buildDocumentUri(docs, "primary:Music/a.mp3")
        val b = DocumentsContract.buildDocumentUri(docs, "1234-ABCD:x/b.flac")
        val c = Uri.parse("content://com.android.providers.media.documents/document/audio%3A12")
        val clip = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)); addItem(ClipData.Item(c)) }
        // Several documents arrive in clipData rather than in data.
        val files = pick(10, Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertEquals(listOf(a, b, c).map { it.toString() }, files[0])
        // A "primary" id maps under external storage, another volume id maps under /storage/<id>,
        // and a media-documents URI has no path, so it gives "".
        assertEquals(listOf("$ext/Music/a.mp3", "/storage/1234-ABCD/x/b.flac", ""), files[1])
        val kept = RuntimeEnvironment.getApplication().contentResolver.persistedUriPermissions.map { it.uri }
        // Every picked URI, tree and documents alike, ends up among the persisted permissions.
        assertTrue(kept.containsAll(listOf(tree, a, b, c)))
        // A single document in data, without clipData, is read too; drop(1) skips the URI list to
        // compare the paths and the trailing "".
        assertEquals(listOf(listOf("$ext/Music/a.mp3"), ""), pick(10, Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK, Intent().setData(a)).drop(1))
        assertEquals(UTSArray<String>(), pick(10, Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_CANCELED, null)[0])
    }

    @Test
    fun foldersAndMissingFiles() {
        assertTrue((media(9) as String).endsWith("/Music"))
        for (d in listOf("b", "a", ".hidden")) File(dir, d).mkdirs()
        File(dir, "c.mp3").writeText("x")
        assertEquals(listOf("$dir/a", "$dir/b"), media(22, "file://$dir"))
        // A missing folder gives an empty array.
        assertEquals(UTSArray<String>(), media(22, "$dir/none"))
        assertTrue(media(36, "file://$dir/a") as Boolean)
        assertFalse(media(36, "$dir/c.mp3") as Boolean)
        // Method 35 takes a JSON array of paths and answers a JSON array of those that don't
        // exist.
        val missing = JSONArray(media(35, "[\"$dir/c.mp3\",\"$dir/gone.mp3\"]") as String)
        assertEquals(listOf("$dir/gone.mp3"), List(missing.length()) { missing.getString(it) })
        // Malformed input gives an empty array.
        assertEquals("[]", media(35, "{not an array"))
    }

    /**
     * Records the last query's uri, selection and arguments, and answers two fixed rows shaped to
     * the requested projection.
     */
    class FakeMediaStore : ContentProvider() {
        var selection: List<Any?> = listOf()
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, sel: String?, args: Array<out String>?, sort: String?): Cursor {
            selection = listOf(uri, sel, args?.toList())
            // Projection is required; a null projection throws here.
            val cols = projection!!
            // The second row lacks most columns, so the cursor holds nulls for the module's
            // defaults to fill.
            val rows = listOf(
                mapOf(Media._ID to 5L, Media.TITLE to "One", Media.ARTIST to "A", Media.ALBUM to "B", Media.DURATION to 1000L, Media.SIZE to 10L,
                    Media.YEAR to 2020L, Media.GENRE to "Pop", Media.DATE_ADDED to 7L, Media.DATE_MODIFIED to 8L, Media.TRACK to 2003L, Media.DATA to "/m/1.mp3"),
                mapOf(Media._ID to 6L, Media.TITLE to "Two", Media.TRACK to 4L))
            // Columns missing from a row map to null.
            return MatrixCursor(cols).apply { for (r in rows) addRow(cols.map { r[it] }) }
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Test
    fun scansTheMediaStore() {
        // Registered under the "media" authority, so queries on Media.EXTERNAL_CONTENT_URI reach
        // this provider.
        val store = Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        // Without READ_MEDIA_AUDIO the scan fails.
        assertFalse((media(11) as ScanResult).ok)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        val r = media(11) as ScanResult
        // The scan keeps music only, by asking for IS_MUSIC != "0".
        assertEquals(listOf(Media.EXTERNAL_CONTENT_URI, Media.IS_MUSIC + " != ?", listOf("0")), store.selection)
        val one = r.items[0]
        // id becomes a string, date columns go from seconds to milliseconds (7 → 7000), TRACK 2003
        // becomes 3 (2003 % 1000), and uri is the content URI plus id 5.
        assertEquals(listOf("5", "One", "A", "B", 1000L, 10L, 2020L, "Pop", 7000L, 8000L, 3L, "/m/1.mp3", "content://media/external/audio/media/5"),
            listOf(one.id, one.title, one.artist, one.album, one.durationMs, one.sizeBytes, one.year, one.genre, one.addedAt, one.mtimeMs, one.trackNo, one.path, one.uri))
        // A missing artist becomes "" and a plain track 4 stays 4.
        assertEquals(listOf("Two", "", 4L), listOf(r.items[1].title, r.items[1].artist, r.items[1].trackNo))
    }

    @Test
    fun indexesAFolderInSteps() {
        // The second argument gives a file whose duration the index reports as 2000 ms, against
        // 1000 ms for the default.
        val tagged = wav(File(dir, "x/1 tagged.wav"), 2)
        AudioFileIO.read(tagged).apply {
            tagOrCreateAndSetDefault.apply { setField(FieldKey.TITLE, "Song"); setField(FieldKey.ARTIST, "Singer"); setField(FieldKey.TRACK, "3") }
            commit()
        }
        // An upper-case extension in a subfolder still counts; notes.txt doesn't.
        wav(File(dir, "x/sub/2 plain.WAV"))
        File(dir, "x/notes.txt").writeText("x")
        assertEquals(0, media(13, "$dir/none"))
        // Method 13 counts the audio files to index, 2 here, and answers 0 for a missing folder.
        assertEquals(2, media(13, "file://$dir/x"))
        // With argument 0 one file is still indexed and the message stays empty, so more remain.
        val first = media(14, 0) as ScanResult
        assertEquals(listOf(true, ""), listOf(first.ok, first.message))
        val song = first.items.single()
        assertEquals(listOf("Song", "Singer", 3L, 2000L, tagged.path, "file://" + tagged.path),
            listOf(song.title, song.artist, song.trackNo, song.durationMs, song.path, song.uri))
        val second = media(14, 60_000) as ScanResult
        // With 60_000 the rest is indexed and the message is "done"; the untagged file's title is
        // its base name without the extension.
        assertEquals(listOf("done", "2 plain", 1000L), listOf(second.message, second.items.single().title, second.items.single().durationMs))
        val after = media(14, 10) as ScanResult
        // Calls after "done" stay ok and return nothing more.
        assertEquals(listOf(true, "done", 0), listOf(after.ok, after.message, after.items.size))
    }
}
