/*
 * Round-trips a note through NoteStore on the Robolectric application's files folder and checks
 * NoteIO.fromJson on hand-written JSON. Every field, a pencil stroke's exact points and an image's
 * box come back, and the image is decoded from its PNG bytes. A corrupt meta file beside the note
 * is left out of list, and updateSearch changes only the search field. A foreign format throws,
 * and undecodable strokes and images are dropped while the title falls back to a default.
 */
package space.solderel.knockpad

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NoteStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = NoteStore(app)

    @Test
    fun noteWithStrokeAndImageSurvivesSaveAndLoad() {
        // The stored PNG is 30 by 10 while the in-memory bitmap is 1 by 1. The width check of 30
        // after loading shows the image is rebuilt from the bytes.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val n = Note("n1", "Plans", "Work", 1L, 2L, background = 3, paper = Paper.GRAY, text = "hi",
            strokes = listOf(Stroke(Tool.PENCIL, Ui.INK, floatArrayOf(1f, 2f, 3f, 4.5f, 5f, 6f))),
            images = listOf(ImageItem(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), png, 7f, 8f, 60f, 20f)))
        store.save(n, null)
        // A meta file holding "not json" sits beside the saved note, and list must still return
        // only n1.
        File(app.filesDir, "notes/broken.meta").writeText("not json")

        val back = store.load("n1")!!
        assertEquals(listOf("Plans", "Work", "hi"), listOf(back.title, back.folder, back.text))
        assertEquals(listOf(3, Paper.GRAY), listOf(back.background, back.paper))
        assertEquals(Tool.PENCIL, back.strokes.single().tool)
        // A delta of 0 means 4.5 and every other coordinate must come back exactly.
        assertArrayEquals(n.strokes[0].pts, back.strokes[0].pts, 0f)
        val im = back.images.single()
        assertEquals(listOf(7f, 8f, 60f, 20f), listOf(im.x, im.y, im.w, im.h))
        assertEquals(30, im.bitmap.width)
        assertEquals(listOf("n1"), store.list().map { it.id })

        store.updateSearch("n1", "read")
        assertEquals("read", store.list().single().search)
        // The earlier "hi" is unchanged, so updateSearch touches only the search field.
        assertEquals("hi", store.list().single().text)
    }

    @Test
    fun fromJsonRefusesOtherFilesAndDropsBrokenParts() {
        val e = runCatching { NoteIO.fromJson("""{"format":"other","id":"x"}""") }.exceptionOrNull()
        assertEquals("Not a KnockPad file", e!!.message)
        // An id with no file loads as null instead of throwing.
        assertNull(store.load("nothing"))
        val n = NoteIO.fromJson(
            """{"format":"knockpad","id":"x","strokes":[{"t":0,"c":1,"p":"AACAPw=="}],
               "images":[{"x":0,"y":0,"w":1,"h":1,"d":"bm90IGFuIGltYWdl"}]}"""
        )
        // The file as a whole still loads; only its bad stroke and image are dropped.
        assertTrue(n.strokes.isEmpty() && n.images.isEmpty())
        // The JSON has no title, so the title defaults to "Untitled".
        assertEquals("Untitled", n.title)
    }
}
