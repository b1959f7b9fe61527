/*
 * Builds synthetic pen paths and checks Shapes.fit. It takes a flat array of x, y triples whose
 * third value is 4, plus a point count, and returns the fitted shape in the same layout, or null
 * when no shape fits.
 */
package space.solderel.knockpad

import kotlin.math.cos
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ShapesTest {
    /**
     * Flattens pairs into triples, so (1f to 2f) becomes 1, 2, 4.
     */
    private fun pts(vararg xy: Pair<Float, Float>) = xy.flatMap { listOf(it.first, it.second, 4f) }.toFloatArray()

    /**
     * Samples each side at ten even steps, taking the start but not the end, then adds the last
     * corner. Two corners therefore give 11 points and three give 21, the counts used below.
     */
    private fun path(vararg corners: Pair<Float, Float>): FloatArray {
        val out = ArrayList<Pair<Float, Float>>()
        for (i in 1 until corners.size) for (k in 0 until 10) {
            val (ax, ay) = corners[i - 1]; val (bx, by) = corners[i]
            out.add(ax + (bx - ax) * k / 10f to ay + (by - ay) * k / 10f)
        }
        out.add(corners.last())
        return pts(*out.toTypedArray())
    }

    @Test
    fun fitTellsLinesRectanglesAndEllipsesApart() {
        val line = path(0f to 0f, 100f to 3f)
        // The rectangle stops at (0, 2), two short of its start, so a nearly closed outline must
        // still count.
        val rect = path(0f to 0f, 100f to 0f, 100f to 60f, 0f to 60f, 0f to 2f)
        // 41 samples at steps of 0.157 span 40 × 0.157 = 6.28 radians, one full turn of an ellipse
        // centred at (50, 30) with radii 50 and 30. It starts at (100, 30), which e[0] and e[1]
        // check.
        val loop = pts(*(0..40).map { 50f + 50f * cos(it * 0.157f) to 30f + 30f * sin(it * 0.157f) }.toTypedArray())
        // A line comes back with its ends, a rectangle through its corners, an ellipse round it.
        val l = Shapes.fit(line, line.size / 3)!!
        // The ends come back exact even though the stroke rises 3 over 100.
        assertEquals(listOf(0f, 0f, 100f, 3f), listOf(l[0], l[1], l[l.size - 3], l[l.size - 2]))
        val r = Shapes.fit(rect, rect.size / 3)!!
        assertEquals(listOf(0f, 0f), listOf(r[0], r[1]))
        assertEquals(true, (0 until r.size / 3).any { r[it * 3] == 100f && r[it * 3 + 1] == 60f })
        val e = Shapes.fit(loop, loop.size / 3)!!
        assertEquals(100f, e[0], 0.001f)
        assertEquals(30f, e[1], 0.001f)
        // The ellipse must not pass through (100, 60), the corner of its bounding box, unlike the
        // rectangle.
        assertEquals(false, (0 until e.size / 3).any { e[it * 3] == 100f && e[it * 3 + 1] == 60f })
        // Too small, or neither straight nor closed: no shape.
        assertNull(Shapes.fit(path(0f to 0f, 20f to 20f), 11))
        assertNull(Shapes.fit(path(0f to 0f, 100f to 0f, 100f to 100f), 21))
    }
}
