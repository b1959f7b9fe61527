/*
 * Checks that InkReader.recognize reads a page one line at a time from the top, joins the lines
 * with a newline, leaves highlighter strokes out and hands its text to a callback. A page that
 * holds only highlighter ink reads as an empty string.
 */
package space.solderel.knockpad

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InkReaderTest {
    /**
     * Groups the numbers into x, y pairs and appends 3f to each pair, so stroke(PEN, 10f, 200f,
     * 90f, 200f) holds 10, 200, 3, 90, 200, 3.
     */
    private fun stroke(tool: Int, vararg xy: Float) =
        Stroke(tool, Ui.INK, xy.toList().chunked(2).flatMap { it + 3f }.toFloatArray())

    @Test
    fun recognizeReadsLinesTopToBottomAndSkipsTheHighlighter() {
        InkReader.ensure({}) { _, _ -> }
        // The lower line comes first in this list, so the expected "lo\n-" shows that lines are
        // ordered by height and not by their place in the list.
        val page = listOf(
            stroke(Tool.PEN, 10f, 200f, 90f, 200f),                               // lower line: "-"
            stroke(Tool.PEN, 10f, 60f, 12f, 100f),                                // upper line: "l"
            stroke(Tool.PEN, 40f, 60f, 60f, 60f, 60f, 100f, 40f, 100f, 40f, 61f), // upper line: "o"
            stroke(Tool.HIGHLIGHTER, 10f, 80f, 90f, 80f),
        )
        var read: String? = null
        InkReader.recognize(page) { read = it }
        assertEquals("lo\n-", read)
        InkReader.recognize(listOf(page[3])) { read = it }
        assertEquals("", read)
    }
}
