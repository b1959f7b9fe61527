package space.solderel.knockpad

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import com.google.mlkit.common.model.RemoteModelManager
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import space.solderel.knockpad.Drive.click
import space.solderel.knockpad.Drive.drag
import space.solderel.knockpad.Drive.pick

@RunWith(RobolectricTestRunner::class)
class EditorActivityTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val store get() = NoteStore(app)

    @Before
    fun withoutModel() {
        // The recogniser and the downloaded model live as long as the process; each test starts
        // without them.
        InkReader::class.java.getDeclaredField("recognizer").apply { isAccessible = true }.set(null, null)
        val mgr = RemoteModelManager.getInstance()
        (mgr.javaClass.getDeclaredField("downloaded").apply { isAccessible = true }.get(mgr) as HashSet<*>).clear()
    }

    private fun open(id: String? = null): ActivityController<EditorActivity> = Robolectric.buildActivity(
        EditorActivity::class.java, Intent(app, EditorActivity::class.java).putExtra(EditorActivity.EXTRA_ID, id)
    ).setup()

    private val Activity.ink get() = Drive.find(window.decorView, InkView::class.java).single()

    private fun line(a: Activity, y: Float, x0: Float = 20f, x1: Float = 200f) = drag(a.ink, PointF(x0, y), PointF(x1, y))

    private fun menu(a: Activity, item: String, choice: String? = null) {
        click(a, "Menu"); pick(item)
        choice?.let { pick(it) }
    }

    private fun swatches(a: Activity) =
        Drive.find(a.window.decorView, ImageView::class.java).filter { it.drawable is GradientDrawable }

    private fun seekBar(a: Activity) = Drive.find(a.window.decorView, SeekBar::class.java).single()

    private fun saved(c: ActivityController<EditorActivity>): Note {
        c.pause().stop().destroy()
        return store.load(store.list().single().id)!!
    }

    @Test
    fun newNoteIsDrawnSavedAndReopened() {
        val c = open()
        line(c.get(), 100f)
        // Made again, the screen keeps the new note it had saved.
        c.recreate()
        val a = c.get()
        assertEquals(1, a.ink.strokes.size)
        menu(a, "Background", "Grid")
        menu(a, "Paper", "Vellum")
        click(a, "Image")
        val pickIntent = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals("image/*", pickIntent.type)
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val uri = Uri.parse("content://pictures/1")
        shadowOf(a.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        shadowOf(a).receiveResult(pickIntent, Activity.RESULT_OK, Intent().setData(uri))
        // A placed image is selected, under the Select tool.
        assertEquals(Tool.LASSO, a.ink.tool)
        assertTrue(Drive.control(a, "Select").background is LayerDrawable)
        assertTrue(a.ink.hasSelection)

        val n = saved(c)
        assertTrue(store.thumb(n.id).exists())
        val again = open(n.id).get().ink
        assertEquals(1, again.strokes.size)
        assertEquals(Tool.PEN, again.strokes[0].tool)
        assertEquals(40, again.images.single().bitmap.width)
        assertEquals(2, again.background)
        assertEquals(Paper.VELLUM, again.paper)
    }

    @Test
    fun eachDrawingToolUsesItsColourAndWidth() {
        val a = open().get()
        click(a, "Highlighter")
        swatches(a)[2].performClick()
        seekBar(a).progress = 50
        line(a, 100f)
        click(a, "Pencil")
        swatches(a)[1].performClick()
        line(a, 200f)
        val (hi, pencil) = a.ink.strokes
        assertEquals(Tool.HIGHLIGHTER, hi.tool)
        assertEquals(Ui.HI_COLORS[2], hi.color)
        assertEquals(50f, hi.pts[2], 0.01f)
        assertEquals(Tool.PENCIL, pencil.tool)
        assertEquals(Ui.INK_COLORS[1], pencil.color)
    }

    @Test
    fun aHeldPenSnapsItsStrokeToAShape() {
        val ink = open().get().ink
        Drive.press(ink, arrayOf(PointF(50f, 50f), PointF(250f, 50f), PointF(250f, 150f), PointF(50f, 150f), PointF(50f, 52f)))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        Drive.lift(ink, PointF(50f, 52f))
        val pts = ink.strokes.single().pts
        val xs = pts.filterIndexed { i, _ -> i % 3 == 0 }
        val ys = pts.filterIndexed { i, _ -> i % 3 == 1 }
        val box = listOf(xs.min(), ys.min(), xs.max(), ys.max())
        listOf(50f, 50f, 250f, 150f).zip(box).forEach { (want, got) -> assertEquals(want, got, 3f) }
        // Snapped to a rectangle: every point lies on one of its four sides.
        assertTrue(xs.indices.all { xs[it] == box[0] || ys[it] == box[1] || xs[it] == box[2] || ys[it] == box[3] })
    }

    @Test
    fun shapeToolDrawsTheChosenKind() {
        val a = open().get()
        click(a, "Shape")
        click(a, "Polygon")
        seekBar(a).progress = 5
        drag(a.ink, PointF(50f, 50f), PointF(150f, 150f))
        click(a, "Circle")
        drag(a.ink, PointF(50f, 200f), PointF(90f, 240f))
        val w = a.ink.penWidth
        assertArrayEquals(Shapes.fromDrag(ShapeKind.POLYGON, 5, 50f, 50f, 150f, 150f, w), a.ink.strokes[0].pts, 0.001f)
        assertArrayEquals(Shapes.fromDrag(ShapeKind.CIRCLE, 5, 50f, 200f, 90f, 240f, w), a.ink.strokes[1].pts, 0.001f)
    }

    @Test
    fun erasersRemoveOrSplitStrokes() {
        val a = open().get()
        line(a, 100f)
        line(a, 200f, 20f, 300f)
        click(a, "Stroke eraser")
        drag(a.ink, PointF(100f, 90f), PointF(100f, 110f))
        assertEquals(1, a.ink.strokes.size)
        click(a, "Pixel eraser")
        drag(a.ink, PointF(160f, 195f), PointF(160f, 205f))
        val pieces = a.ink.strokes
        assertEquals(2, pieces.size)
        assertTrue(pieces[0].bounds.right < 160f && pieces[1].bounds.left > 160f)
    }

    @Test
    fun lassoSelectionCanBeCopiedScaledRecolouredMovedAndDeleted() {
        val a = open().get()
        line(a, 100f, 40f, 140f)
        line(a, 250f)
        click(a, "Select")
        drag(a.ink, PointF(20f, 80f), PointF(160f, 80f), PointF(160f, 120f), PointF(20f, 120f), PointF(20f, 82f))
        click(a, "Copy")
        assertEquals(3, a.ink.strokes.size)
        val copy = a.ink.selectedStrokes().single()
        assertEquals(a.ink.strokes[0].bounds.left + 28f, copy.bounds.left, 0.01f)
        click(a, "Bigger")
        assertEquals(copy.bounds.width() * 1.25f, a.ink.selectedStrokes().single().bounds.width(), 1f)
        swatches(a)[3].performClick()
        assertEquals(Ui.INK_COLORS[3], a.ink.selectedStrokes().single().color)
        val top = a.ink.selectedStrokes().single().bounds.top
        drag(a.ink, PointF(100f, 128f), PointF(100f, 178f))
        assertEquals(top + 50f, a.ink.selectedStrokes().single().bounds.top, 0.5f)
        click(a, "Delete")
        assertEquals(2, a.ink.strokes.size)
        assertFalse(a.ink.hasSelection)
    }

    @Test
    fun undoAndRedoByButtonsAndTaps() {
        val a = open().get()
        line(a, 100f)
        click(a, "Undo")
        assertEquals(0, a.ink.strokes.size)
        click(a, "Redo")
        assertEquals(1, a.ink.strokes.size)
        Drive.tap(a.ink, 2)
        assertEquals(0, a.ink.strokes.size)
        Drive.tap(a.ink, 3)
        assertEquals(1, a.ink.strokes.size)
    }

    @Test
    fun fitAllAndGoToStartPlaceTheView() {
        val a = open().get()
        line(a, 100f, 100f, 190f)
        menu(a, "Fit all")
        assertTrue(a.ink.scale > 1.5f)
        menu(a, "Go to start")
        assertEquals(1f, a.ink.scale)
        assertEquals(24f - a.ink.strokes[0].bounds.left, a.ink.offX, 0.01f)
    }

    @Test
    fun titleAndFolderAreSaved() {
        val c = open()
        menu(c.get(), "Title and folder")
        val (title, folder) = Drive.find(Drive.dialog().window!!.decorView, EditText::class.java)
        title.setText("Plans")
        folder.setText("Work")
        Drive.confirm()
        val n = saved(c)
        assertEquals("Plans", n.title)
        assertEquals("Work", n.folder)
    }

    @Test
    fun textReadsTheHandwritingIntoTheNote() {
        val c = open()
        val a = c.get()
        drag(a.ink, PointF(100f, 60f), PointF(104f, 160f))
        click(a, "Text")
        assertTrue(ShadowToast.showedToast("Downloading the handwriting model…"))
        val et = Drive.find(Drive.dialog().window!!.decorView, EditText::class.java).single()
        assertEquals("l", et.text.toString())
        Drive.confirm()
        val toasts = ShadowToast.shownToastCount()
        click(a, "Text")
        assertEquals(toasts, ShadowToast.shownToastCount())
        assertEquals("l\nl", Drive.find(Drive.dialog().window!!.decorView, EditText::class.java).single().text.toString())
        assertEquals("l", saved(c).text)
    }

    @Test
    fun savingReadsThePageIntoSearchOnceTheModelIsThere() {
        var c = open()
        line(c.get(), 100f)
        assertEquals("", saved(c).search)
        InkReader.ensure({}) { _, _ -> }
        c = open(store.list().single().id)
        line(c.get(), 200f)
        c.pause()
        assertEquals("-\n-", store.list().single().search)
    }

    @Test
    fun aNoteThatCannotBeLoadedClosesTheScreen() {
        val a = open("missing").get()
        assertTrue(a.isFinishing)
        assertEquals("This note can't be opened", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun settingsAreKeptAndReadBack() {
        val a = open().get()
        menu(a, "Finger mode", "Finger pans")
        drag(a.ink, PointF(100f, 100f), PointF(160f, 100f))
        assertEquals(0, a.ink.strokes.size)
        assertTrue(a.ink.offX > 40f)
        menu(a, "Smoothing")
        Drive.find(Drive.dialog().window!!.decorView, SeekBar::class.java).single().progress = 20
        drag(a.ink, PointF(100f, 100f), PointF(160f, 100f), tool = MotionEvent.TOOL_TYPE_STYLUS)
        assertEquals(1, a.ink.strokes.size)
        val b = open().get().ink
        assertEquals(2, b.fingerMode)
        assertEquals(0.2f, b.smoothing)
        assertTrue(b.stylusSeen)
    }
}
