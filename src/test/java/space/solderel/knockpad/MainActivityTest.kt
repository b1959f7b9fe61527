/*
 * Exercises the notes list screen under Robolectric against a NoteStore on the same application.
 * Each test saves notes first and then starts the activity, and rows are read from the children of
 * the one ScrollView's first child. Clicks and menu picks go through Drive. File pickers are
 * answered by taking the intent the activity started for a result and feeding a RESULT_OK back
 * through shadowOf. The tests cover order, search, folder filters, delete, export across a
 * recreated activity, and import, which keeps or replaces ids and refuses foreign files.
 */
package space.solderel.knockpad

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import space.solderel.knockpad.Drive.click
import space.solderel.knockpad.Drive.pick

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Built on the same application as the activity, so notes saved here are the ones its list
     * shows.
     */
    private val store = NoteStore(RuntimeEnvironment.getApplication())

    /**
     * Every note gets creation time 0 and null as save's second argument, so only modified differs
     * between notes and decides their order.
     */
    private fun note(id: String, title: String, modified: Long, folder: String = "", text: String = "", search: String = "") =
        store.save(Note(id, title, folder, 0L, modified, text = text, search = search), null)

    private fun open(): MainActivity = Robolectric.setupActivity(MainActivity::class.java)

    /**
     * single() fails unless exactly one ScrollView is on screen. Its first child must be a
     * ViewGroup holding one child per note row.
     */
    private fun rows(a: Activity) =
        Drive.find(a.window.decorView, ScrollView::class.java).single().getChildAt(0).let { it as ViewGroup }
            .let { box -> (0 until box.childCount).map { box.getChildAt(it) } }

    /**
     * A row's title is taken as the first TextView that Drive.find returns inside it.
     */
    private fun titles(a: Activity) = rows(a).map { Drive.find(it, TextView::class.java)[0].text.toString() }

    /**
     * Takes the intent most recently started for a result, replies with uri as its data, and calls
     * Drive.idle before handing the asked intent back for checks.
     */
    private fun answer(a: Activity, uri: Uri): Intent {
        val asked = shadowOf(a).nextStartedActivityForResult.intent
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, Intent().setData(uri))
        Drive.idle()
        return asked
    }

    /** Imports [text] as the picked file, returning what "Import" asked for. */
    private fun import(a: Activity, text: String): Intent {
        // Hashing the text gives each import its own uri, so the three imports in one test
        // register separate streams.
        val uri = Uri.parse("content://documents/" + text.hashCode())
        shadowOf(a.contentResolver).registerInputStream(uri, ByteArrayInputStream(text.toByteArray()))
        click(a, "Import")
        return answer(a, uri)
    }

    @Test
    fun listShowsSavedNotesNewestFirst() {
        note("a", "Old", 1L)
        note("b", "New", 3L)
        note("c", "Middle", 2L)
        assertEquals(listOf("New", "Middle", "Old"), titles(open()))
    }

    @Test
    fun newAndTapOpenTheEditor() {
        note("a", "Plans", 1L)
        val a = open()
        click(a, "New")
        val blank = shadowOf(a).nextStartedActivity
        assertEquals(EditorActivity::class.java.name, blank.component!!.className)
        // A new note is started with no EXTRA_ID, while tapping a row passes that note's id.
        assertEquals(null, blank.getStringExtra(EditorActivity.EXTRA_ID))
        rows(a)[0].performClick()
        assertEquals("a", shadowOf(a).nextStartedActivity.getStringExtra(EditorActivity.EXTRA_ID))
    }

    @Test
    fun searchFindsTitleTextAndHandwritingIgnoringCase() {
        note("a", "Groceries", 1L, text = "milk and bread")
        note("b", "Plans", 2L, search = "Meeting at ten")
        note("c", "Ideas", 3L)
        val a = open()
        val field = Drive.find(a.window.decorView, EditText::class.java).single()
        // "MILK" must find the lower-case "milk" in Groceries' text, "meeting" must find Plans
        // only through its search field, and "idea" must find Ideas as part of its title.
        field.setText("MILK")
        assertEquals(listOf("Groceries"), titles(a))
        field.setText("meeting")
        assertEquals(listOf("Plans"), titles(a))
        field.setText("idea")
        assertEquals(listOf("Ideas"), titles(a))
    }

    @Test
    fun folderButtonsFilterTheList() {
        note("a", "Report", 1L, folder = "Work")
        note("b", "Garden", 2L, folder = "Home")
        note("c", "Loose", 3L)
        val a = open()
        // Loose has no folder, so it appears only under All, which brings all three notes back.
        click(a, "Work")
        assertEquals(listOf("Report"), titles(a))
        click(a, "All")
        assertEquals(3, titles(a).size)
    }

    @Test
    fun deleteRemovesTheNote() {
        note("a", "Plans", 1L)
        val a = open()
        rows(a)[0].performLongClick()
        pick("Delete")
        assertFalse(store.exists("a"))
        assertEquals(emptyList<String>(), titles(a))
    }

    @Test
    fun exportWritesTheKnockFile() {
        note("a", "Plans", 1L)
        // A controller is kept, rather than the activity alone, so the same screen can be
        // recreated further down.
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        rows(c.get())[0].performLongClick()
        pick("Export")
        val asked = shadowOf(c.get()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.action)
        assertEquals("Plans.knock", asked.intent.getStringExtra(Intent.EXTRA_TITLE))
        // The list screen may be made again while the picker is open.
        c.recreate()
        val uri = Uri.parse("content://documents/plans")
        val out = ByteArrayOutputStream()
        shadowOf(c.get().contentResolver).registerOutputStream(uri, out)
        // The result reaches the recreated instance, so it must still know which note it was
        // exporting for out to match the stored file.
        shadowOf(c.get()).callOnActivityResult(asked.requestCode, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(store.readRaw("a"), out.toString("UTF-8"))
    }

    @Test
    fun importAddsUnderANewIdAndRefusesOtherFiles() {
        note("a", "Plans", 1L)
        val a = open()
        val copy = NoteIO.toJson(Note("a", "Copy", "", 0L, 5L, strokes = listOf(Stroke(Tool.PEN, Ui.INK, floatArrayOf(1f, 2f, 3f)))))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, import(a, copy).action)
        // The imported Copy is listed above Plans.
        assertEquals(listOf("Copy", "Plans"), titles(a))
        // list()[0] is expected to be the import, matching the row order just checked. Its id is
        // new because "a" was already taken.
        val id = store.list()[0].id
        assertNotEquals("a", id)
        assertTrue(store.thumb(id).exists())

        // A file's id names no path: its note stays in the notes folder.
        import(a, NoteIO.toJson(Note("../outside", "Odd", "", 0L, 1L)))
        assertFalse(File(RuntimeEnvironment.getApplication().filesDir, "outside.knock").exists())
        // The unused id "../outside" is kept as given, whereas the taken "a" was replaced above.
        assertEquals("Odd", store.load("../outside")!!.title)

        import(a, """{"format":"other","id":"x"}""")
        assertEquals("Not a KnockPad file", ShadowToast.getTextOfLatestToast())
        // Plans, Copy and Odd make three notes, so the refused file added none.
        assertEquals(3, store.list().size)
    }
}
