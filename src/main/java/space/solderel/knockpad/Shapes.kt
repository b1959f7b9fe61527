/*
 * Turns rough input into evenly sampled point arrays. fit tests a freehand stroke first as a
 * straight line, then, if it is nearly closed, as an axis-aligned rectangle and then as an
 * ellipse. fromDrag builds a square, circle or regular polygon from a drag. Every result comes
 * from line, closed or ellipse, and all points share one width: the stroke's average or the given
 * w.
 */
package space.solderel.knockpad

import kotlin.math.*

// Shape helpers. Points are packed (x, y, w) triples; fit() classifies a
// freehand stroke and returns a clean primitive, or null if none fits.
object Shapes {
    fun fit(p: FloatArray, n: Int): FloatArray? {
        // Fewer than six points are too few to judge.
        if (n < 6) return null
        var minX = Float.MAX_VALUE
        var minY = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE
        var maxY = -Float.MAX_VALUE
        var wSum = 0f
        var perim = 0f
        for (i in 0 until n) {
            val x = p[3 * i]
            val y = p[3 * i + 1]
            wSum += p[3 * i + 2]
            minX = min(minX, x); maxX = max(maxX, x)
            minY = min(minY, y); maxY = max(maxY, y)
            if (i > 0) perim += hypot(x - p[3 * i - 3], y - p[3 * i - 2])
        }
        val avgW = wSum / n
        val bw = maxX - minX
        val bh = maxY - minY
        // The size test uses the bounding-box diagonal, so a 30 by 30 stroke (diagonal about 42.4)
        // is rejected.
        if (hypot(bw, bh) < 45f) return null // too small to judge

        val sx = p[0]; val sy = p[1]
        val ex = p[3 * n - 3]; val ey = p[3 * n - 2]
        val endDist = hypot(ex - sx, ey - sy)
        // Line test: the ends must be nearly as far apart as the path is long. A path of length
        // 100 with ends 90 apart passes (90 > 85); then every point must lie within 0.06*90+2 =
        // 7.4 of the chord.
        if (endDist > 0.85f * perim && endDist > 10f) {
            var maxDev = 0f
            for (i in 0 until n)
                maxDev = max(maxDev, segDist(p[3 * i], p[3 * i + 1], sx, sy, ex, ey))
            if (maxDev < 0.06f * endDist + 2f) return line(sx, sy, ex, ey, avgW)
        }
        // Closed-shape test: the ends must lie within a quarter of the path length, e.g. under 50
        // for a 200-long loop. A stroke that failed the line test can still reach this point.
        if (endDist < perim * 0.25f) {
            val cx = (minX + maxX) / 2f
            val cy = (minY + maxY) / 2f
            val rx = max(bw / 2f, 1f)
            val ry = max(bh / 2f, 1f)
            var ellipseErr = 0f
            var rectErr = 0f
            for (i in 0 until n) {
                val x = p[3 * i]
                val y = p[3 * i + 1]
                val nx = (x - cx) / rx
                val ny = (y - cy) / ry
                // The normalised radius minus one is 0 for a point exactly on the ellipse that
                // fills the box.
                ellipseErr += abs(sqrt(nx * nx + ny * ny) - 1f)
                val dl = abs(x - minX); val dr = abs(x - maxX)
                val dt = abs(y - minY); val db = abs(y - maxY)
                // Distance to the nearest box side as a fraction of the box width or height; it is
                // 0 for points on the box outline.
                rectErr += min(min(dl / bw.coerceAtLeast(1f), dr / bw.coerceAtLeast(1f)),
                               min(dt / bh.coerceAtLeast(1f), db / bh.coerceAtLeast(1f)))
            }
            ellipseErr /= n
            rectErr /= n
            val diag = hypot(bw, bh)
            var maxCornerDist = 0f
            // Each box corner needs some stroke point within 8% of the diagonal. This makes a
            // rounded loop that hugs the box edges fail the rectangle test.
            for ((ccx, ccy) in listOf(minX to minY, maxX to minY, maxX to maxY, minX to maxY)) {
                var dmin = Float.MAX_VALUE
                for (i in 0 until n)
                    dmin = min(dmin, hypot(p[3 * i] - ccx, p[3 * i + 1] - ccy))
                maxCornerDist = max(maxCornerDist, dmin / diag)
            }
            // The rectangle test runs first, so it wins when both shapes would fit.
            if (maxCornerDist < 0.08f && rectErr < 0.08f) return rect(minX, minY, maxX, maxY, avgW)
            if (ellipseErr < 0.16f) return ellipse(cx, cy, rx, ry, avgW)
        }
        return null
    }

    // Builds a shape inside the square spanned by a drag from (x0, y0), with
    // side max(|dx|, |dy|); null if the drag is too short.
    fun fromDrag(kind: Int, sides: Int, x0: Float, y0: Float, x1: Float, y1: Float, w: Float): FloatArray? {
        val s = max(abs(x1 - x0), abs(y1 - y0))
        if (s < 4f) return null
        val dy = if (y1 >= y0) 1f else -1f
        // mx, my is the square's smallest-x, smallest-y corner. A drag from (10, 10) to (4, 30)
        // gives s = 20 and a corner at (-10, 10).
        val mx = min(x0, x0 + (if (x1 >= x0) 1f else -1f) * s)
        val my = min(y0, y0 + dy * s)
        val r = s / 2f
        val cx = mx + r
        val cy = my + r
        return when (kind) {
            ShapeKind.SQUARE -> rect(mx, my, mx + s, my + s, w)
            ShapeKind.CIRCLE -> ellipse(cx, cy, r, r, w)
            else -> polygon(cx, cy, r, sides.coerceIn(3, 12), w)
        }
    }

    private fun segDist(px: Float, py: Float, ax: Float, ay: Float, bx: Float, by: Float): Float {
        val dx = bx - ax; val dy = by - ay
        val len2 = dx * dx + dy * dy
        if (len2 == 0f) return hypot(px - ax, py - ay)
        // t projects the point onto the segment and is clamped to 0..1, so a point past either end
        // is measured to the nearer endpoint.
        val t = (((px - ax) * dx + (py - ay) * dy) / len2).coerceIn(0f, 1f)
        return hypot(px - (ax + t * dx), py - (ay + t * dy))
    }

    private fun line(x0: Float, y0: Float, x1: Float, y1: Float, w: Float): FloatArray {
        // Gives about one segment per 4 units, with at least 2: a 40-long line gets 10 segments
        // and 11 points.
        val n = max(2, (hypot(x1 - x0, y1 - y0) / 4f).toInt())
        val out = FloatArray(3 * (n + 1))
        for (i in 0..n) {
            val t = i.toFloat() / n
            out[3 * i] = x0 + t * (x1 - x0)
            out[3 * i + 1] = y0 + t * (y1 - y0)
            out[3 * i + 2] = w
        }
        return out
    }

    private fun closed(corners: List<Pair<Float, Float>>, w: Float): FloatArray {
        val parts = ArrayList<Float>()
        for (i in corners.indices) {
            val (ax, ay) = corners[i]
            val (bx, by) = corners[(i + 1) % corners.size]
            val seg = line(ax, ay, bx, by, w)
            // Each edge after the first skips its first point, which repeats the previous edge's
            // end. The last edge ends back at the first corner, closing the outline.
            val start = if (i == 0) 0 else 3
            for (j in start until seg.size) parts.add(seg[j])
        }
        return parts.toFloatArray()
    }

    private fun rect(minX: Float, minY: Float, maxX: Float, maxY: Float, w: Float): FloatArray =
        closed(listOf(minX to minY, maxX to minY, maxX to maxY, minX to maxY), w)

    private fun polygon(cx: Float, cy: Float, r: Float, sides: Int, w: Float): FloatArray {
        val turn = (2.0 * PI / sides).toFloat()
        // The offset is half a turn plus 90 degrees. For 4 sides, turn is 90 degrees and the first
        // vertex sits at 135 degrees, so the edges are axis-aligned and one edge lies flat on the
        // larger-y side.
        val off = turn / 2f + (PI / 2).toFloat()
        return closed((0 until sides).map { i ->
            val a = (i * turn + off).toDouble()
            (cx + r * cos(a).toFloat()) to (cy + r * sin(a).toFloat())
        }, w)
    }

    private fun ellipse(cx: Float, cy: Float, rx: Float, ry: Float, w: Float): FloatArray {
        // Uses 48 to 240 segments, growing with the larger radius: r = 200 gives 120. The last
        // point repeats the first, which closes the outline.
        val n = max(48, (max(rx, ry) * 0.6f).toInt()).coerceAtMost(240)
        val out = FloatArray(3 * (n + 1))
        for (i in 0..n) {
            val a = (i.toFloat() / n * (2 * PI).toFloat()).toDouble()
            out[3 * i] = cx + rx * cos(a).toFloat()
            out[3 * i + 1] = cy + ry * sin(a).toFloat()
            out[3 * i + 2] = w
        }
        return out
    }
}
