/*
 * Renders a note onto an Android Canvas in a fixed order: paper (a generated tiled texture for
 * vellum, a flat colour otherwise), an optional 40-unit grid, images, then strokes. renderAll
 * composes these layers and skips hidden or off-screen items. thumbnail runs renderAll through a
 * canvas scaled to fit the content bounds. All drawing mutates one shared set of Paint objects and
 * a single Path, so concurrent calls would interfere with each other. Stroke points arrive as flat
 * x, y, width triples.
 */
package space.solderel.knockpad

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import java.util.Random
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/**
 * Canvas rendering of paper, background grids, images and strokes. Functions take a
 * [Canvas] with any global view transform already applied; [dx]/[dy] translate in world units.
 */
internal object Ink {

    private const val RULE = 0xFFD3D7DD.toInt()

    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val rule = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = RULE; style = Paint.Style.STROKE
    }
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFB4BAC3.toInt(); style = Paint.Style.FILL }
    private val bmp = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * The tile is only generated the first time vellum paper is drawn.
     */
    private val vellumPaint: Paint by lazy { vellumShader() }
    private val path = Path()

    /** Seeded 160px vellum tile tiled as a REPEAT shader — deterministic (same seed each launch). */
    private fun vellumShader(): Paint {
        val sz = 160
        val off = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888)
        val rnd = Random(7L)
        // The tile's base matches the vellum paper's plain colour.
        off.eraseColor(paperColor(Paper.VELLUM))
        val oc = Canvas(off)
        val px = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 0.7f
        }
        repeat(2600) {
            // nextInt(255) yields 0..254, so a bit under half the flecks are dark and the rest
            // light.
            px.color = if (rnd.nextInt(255) > 127) 0x0D000000 else 0x14FFFFFF   // flecks (dark+light)
            oc.drawPoint((rnd.nextFloat() * sz), (rnd.nextFloat() * sz), px)
        }
        repeat(70) {                                                            // couched streaks
            val x = rnd.nextFloat() * sz; val y = rnd.nextFloat() * sz
            val a = rnd.nextFloat() * 6.283f; val len = 4 + rnd.nextFloat() * 14
            px.color = if (rnd.nextBoolean()) 0x0A000000 else 0x18FFFFFF
            oc.drawLine(x, y, x + len * cos(a), y + len * sin(a), px)
        }
        return Paint().apply {
            shader = BitmapShader(off, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        }
    }

    fun drawPaper(c: Canvas, paper: Int, vis: RectF) {
        // Because the shader tiles in canvas coordinates, the texture stays fixed to the page and
        // repeats every 160 units.
        if (paper == Paper.VELLUM) c.drawRect(vis, vellumPaint)
        else { fill.color = paperColor(paper); c.drawRect(vis, fill) }
    }

    fun drawStroke(c: Canvas, s: Stroke, dx: Float = 0f, dy: Float = 0f) =
        drawPts(c, s.tool, s.color, s.pts, dx, dy)

    /** Stroke encoding: [x, y, width] triples — see [Stroke.pts]. */
    fun drawPts(c: Canvas, tool: Int, color: Int, a: FloatArray, dx: Float = 0f, dy: Float = 0f) {
        // Only complete triples count: an array of size 7 gives n = 2, and the trailing value is
        // ignored.
        val n = a.size / 3
        if (n == 0) return
        when (tool) {
            Tool.PENCIL -> {
                // Keeps the RGB of the colour and forces alpha to 0xC0, roughly 75% opacity.
                line.color = (color and 0x00FFFFFF) or 0xC0000000.toInt()
                var w = 0f
                var k = 2
                while (k < a.size) { w += a[k]; k += 3 }
                // A pencil stroke draws at the mean of all point widths: widths 2, 4 and 6 give 4.
                line.strokeWidth = w / n
                buildPath(a, n, dx, dy); c.drawPath(path, line)
            }
            Tool.HIGHLIGHTER -> {
                line.color = (color and 0x00FFFFFF) or 0x66000000     // translucent, first point's width
                line.strokeWidth = a[2]
                buildPath(a, n, dx, dy); c.drawPath(path, line)
            }
            else -> {
                // A single-point pen stroke becomes a filled dot whose diameter is that point's
                // width.
                if (n == 1) { fill.color = color; c.drawCircle(a[0] + dx, a[1] + dy, a[2] / 2f, fill); return }
                line.color = color
                var i = 3
                while (i < n * 3) {                               // per-pair segments carry each edge's
                    // With endpoint widths 2 and 4, the segment is drawn 3 wide.
                    line.strokeWidth = (a[i - 1] + a[i + 2]) * 0.5f   // own width (preserves pressure)
                    c.drawLine(a[i - 3] + dx, a[i - 2] + dy, a[i] + dx, a[i + 1] + dy, line)
                    i += 3
                }
            }
        }
    }

    /**
     * Writes into the shared path, which the caller must draw before any other buildPath call.
     */
    private fun buildPath(a: FloatArray, n: Int, dx: Float, dy: Float) {
        path.reset()
        path.moveTo(a[0] + dx, a[1] + dy)
        when (n) {
            // The 0.01 nudge gives the path a nonzero length so the round cap shows as a dot.
            1 -> path.lineTo(a[0] + dx + 0.01f, a[1] + dy)
            2 -> path.lineTo(a[3] + dx, a[4] + dy)
            else -> {                                             // quadratic smoothing through midpoints
                // Each interior point is a control point, and each curve ends at the midpoint to
                // the next point. For n = 3, one curve runs through p1 to mid(p1, p2), then a line
                // reaches p2.
                for (i in 1 until n - 1) {
                    val px = a[i * 3] + dx; val py = a[i * 3 + 1] + dy
                    val mx = (px + a[(i + 1) * 3] + dx) / 2f
                    val my = (py + a[(i + 1) * 3 + 1] + dy) / 2f
                    path.quadTo(px, py, mx, my)
                }
                path.lineTo(a[(n - 1) * 3] + dx, a[(n - 1) * 3 + 1] + dy)
            }
        }
    }

    fun drawImage(c: Canvas, im: ImageItem, dx: Float = 0f, dy: Float = 0f) {
        // Stretches the whole bitmap into the item's w×h rectangle, offset by dx/dy.
        c.drawBitmap(im.bitmap, null, RectF(im.x + dx, im.y + dy, im.x + im.w + dx, im.y + im.h + dy), bmp)
    }

    fun drawBackground(c: Canvas, type: Int, vis: RectF, scale: Float) {
        // Type 0 is plain; 1 is ruled lines, 2 is squares, 3 is dots.
        if (type == 0) return
        val step = 40f * scale
        // step is the on-screen spacing; below 7 px every grid is skipped, and dots additionally
        // need 12 px.
        if (step < 7f) return
        // The canvas is already scaled, so 1/scale keeps rules about one screen pixel thick.
        rule.strokeWidth = 1f / scale
        // Start positions snap down to multiples of 40, so the grid stays anchored to the world: a
        // left edge of 95 starts at 80.
        val sx = floor(vis.left / 40f) * 40f; val sy = floor(vis.top / 40f) * 40f
        when (type) {
            1 -> { var y = sy; while (y <= vis.bottom) { c.drawLine(vis.left, y, vis.right, y, rule); y += 40f } }
            2 -> {
                var y = sy; while (y <= vis.bottom) { c.drawLine(vis.left, y, vis.right, y, rule); y += 40f }
                var x = sx; while (x <= vis.right) { c.drawLine(x, vis.top, x, vis.bottom, rule); x += 40f }
            }
            3 -> {
                if (step < 12f) return
                // The on-screen radius is 1.7 px up to scale 1.5, then grows with zoom: at scale 3
                // the world radius is about 1.13 units, drawn as about 3.4 px.
                val r = 1.7f / scale.coerceAtMost(1.5f)
                var y = sy; while (y <= vis.bottom) {
                    var x = sx; while (x <= vis.right) { c.drawCircle(x, y, r, dot); x += 40f }
                    y += 40f
                }
            }
        }
    }

    /**
     * One frame: paper → background grid → images → highlighter strokes → all other strokes.
     * [hideS]/[hideI] exclude the given objects from drawing.
     */
    fun renderAll(
        c: Canvas, strokes: List<Stroke>, images: List<ImageItem>,
        bg: Int, paper: Int, vis: RectF, scale: Float,
        hideS: Set<Stroke>? = null, hideI: Set<ImageItem>? = null,
    ) {
        drawPaper(c, paper, vis)
        drawBackground(c, bg, vis, scale)
        // Images are drawn before any stroke, so strokes always lie above them.
        for (i in images) if ((hideI == null || !hideI.contains(i)) && RectF.intersects(i.rect, vis)) drawImage(c, i)
        // Highlighter strokes first so every other stroke is layered above them.
        for (s in strokes) if (s.tool == Tool.HIGHLIGHTER && (hideS == null || !hideS.contains(s)) &&
            RectF.intersects(s.bounds, vis)) drawStroke(c, s)
        for (s in strokes) if (s.tool != Tool.HIGHLIGHTER && (hideS == null || !hideS.contains(s)) &&
            RectF.intersects(s.bounds, vis)) drawStroke(c, s)
    }

    /**
     * Returns the union of all stroke and image bounds, or null when both lists are empty.
     */
    fun contentBounds(strokes: List<Stroke>, images: List<ImageItem>): RectF? {
        var r: RectF? = null
        // The first rect is copied so that unions do not alter a stroke's own bounds.
        fun add(o: RectF) { r = r?.also { it.union(o) } ?: RectF(o) }
        for (s in strokes) add(s.bounds)
        for (i in images) r = r?.also { it.union(i.rect) } ?: i.rect
        return r
    }

    /** A small picture of the whole note: [renderAll] over [contentBounds], fitted and centred. */
    fun thumbnail(n: Note): Bitmap {
        val w = 240; val h = 180
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // With no content, a 240×180 world rectangle at the origin is used, giving scale 1.
        val b = contentBounds(n.strokes, n.images) ?: RectF(0f, 0f, w.toFloat(), h.toFloat())
        // Fit-to-box scale: content of 480×180 gives min(0.5, 1) = 0.5. The floor of 1 avoids
        // division by zero for flat content.
        val s = minOf(w / maxOf(b.width(), 1f), h / maxOf(b.height(), 1f))
        // vis is the world rectangle that exactly fills the 240×180 output, centred on the
        // content.
        val vis = RectF(b.centerX() - w / 2f / s, b.centerY() - h / 2f / s, b.centerX() + w / 2f / s, b.centerY() + h / 2f / s)
        val c = Canvas(out)
        // Scale is applied before translate, so the world point (vis.left, vis.top) lands at pixel
        // 0,0.
        c.scale(s, s); c.translate(-vis.left, -vis.top)
        renderAll(c, n.strokes, n.images, n.background, n.paper, vis, s)
        return out
    }

    /**
     * Any unlisted paper value falls back to the cream colour.
     */
    fun paperColor(p: Int): Int = when (p) {
        Paper.WHITE -> Color.WHITE
        Paper.GRAY -> 0xFFECECEC.toInt()
        Paper.VELLUM -> 0xFFF0F1EC.toInt()
        else -> 0xFFFBF8EE.toInt()
    }
}
