package space.solderel.knockpad

import android.graphics.RectF

/**
 * One stroke as a flat point array [x0,y0,p0, x1,y1,p1, ...], the tool/colour it was drawn
 * with, and a pre-computed bounding box (+ a margin for its width).
 */
class Stroke(val tool: Int, val color: Int, val pts: FloatArray) {
    val bounds = RectF()

    /**
     * Bounds are computed once here. pts is held, not copied, so changing it later leaves bounds
     * stale. Its size must be a multiple of 3.
     */
    init {
        if (pts.isEmpty()) { bounds.set(0f, 0f, 0f, 0f) } else {
            var minX = Float.MAX_VALUE; var maxX = -Float.MAX_VALUE
            var minY = Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
            var maxThick = 0f
            var i = 0
            while (i < pts.size) {
                val x = pts[i]; val y = pts[i + 1]; val t = pts[i + 2]
                if (x < minX) minX = x; if (x > maxX) maxX = x
                if (y < minY) minY = y; if (y > maxY) maxY = y
                if (t > maxThick) maxThick = t
                i += 3
            }
            // Margin: half the widest point plus 1.
            val r = maxThick / 2f + 1f
            // For example a widest thickness of 6 gives a margin of 4 on every side.
            bounds.set(minX - r, minY - r, maxX + r, maxY + r)
        }
    }

    val n: Int get() = pts.size / 3

    /** A copy of this stroke shifted by (dx,dy). */
    fun translated(dx: Float, dy: Float): Stroke {
        val p = FloatArray(pts.size)
        for (i in p.indices) {
            p[i] = when (i % 3) { 0 -> pts[i] + dx; 1 -> pts[i] + dy; else -> pts[i] }
        }
        return Stroke(tool, color, p)
    }

    /** A copy scaled by [f] about (cx,cy) — thickness included. */
    fun scaled(cx: Float, cy: Float, f: Float): Stroke {
        val p = FloatArray(pts.size)
        for (i in p.indices) {
            // The third value is scaled too, so f = 2 turns width 3 into 6.
            p[i] = when (i % 3) {
                0 -> cx + (pts[i] - cx) * f
                1 -> cy + (pts[i] - cy) * f
                else -> pts[i] * f
            }
        }
        return Stroke(tool, color, p)
    }

    /** A copy with a different [c] colour, same points. */
    fun recolored(c: Int): Stroke = Stroke(tool, c, pts)
}
