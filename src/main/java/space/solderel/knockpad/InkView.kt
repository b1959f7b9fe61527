package space.solderel.knockpad

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Infinite canvas. The committed scene is rasterised into `cache`, a
 * screen-sized bitmap; while a pan or zoom is in progress that bitmap is drawn
 * under the changing transform instead of re-rendering every stroke, and it is
 * rebuilt when content or the view changes. Stroke points are stored in world
 * units.
 *
 * The live stroke is smoothed as it is drawn; holding the pen still can snap it
 * to a fitted shape. A stylus always draws; a single finger draws or pans
 * depending on fingerMode, two fingers pinch/pan, and a quick two- or
 * three-finger tap undoes or redoes. The pixel eraser splits strokes where it
 * touches them; the stroke eraser removes whole strokes.
 */
class InkView(context: Context) : View(context) {

    interface Listener {
        fun onInkChanged()
        fun onStylusSeen()
        fun onSelectionChanged(has: Boolean)
    }
    var listener: Listener? = null
    var stylusSeen = false

    // committed scene in world coords (read-only state; setContent swaps lists)
    var strokes: List<Stroke> = emptyList(); private set
    var images: List<ImageItem> = emptyList(); private set

    // ----- canvas state -----
    var background = 0; set(v) { field = v; cacheDirty = true; invalidate() }
    var paper = 0;     set(v) { field = v; cacheDirty = true; invalidate() }
    var fingerMode = 0   // 0 = auto, 1 = finger uses the tool, 2 = finger pans

    // ----- tool settings -----
    // 0 = pen, 1 = pencil, 2 = highlighter, 3 = stroke eraser, 4 = pixel eraser, 5 = select, 6 = shape
    var tool = 0
        set(v) { if (v != Tool.LASSO) clearSelection(); field = v; invalidate() }
    var shapeKind    = ShapeKind.CIRCLE
    var inkColor     = 0xFF1B1B1B.toInt()
    var hiColor      = 0xFFFFE14D.toInt()
    var penWidth      = 5f      // world units
    var pencilWidth   = 4f
    var hiWidth       = 32f
    var polySides     = 6
    /** Live-stroke smoothing amount passed to Smooth.process. */
    var smoothing = 0.5f

    // ----- view transform (single matrix = bitmap blit = paint transform) -----
    private val dens = resources.displayMetrics.density
    var scale = 1f; private set
    var offX = 0f; private set
    var offY = 0f; private set
    private val mtx = Matrix()      // screen = world * scale + off
    private val tmpM = Matrix()     // scratch for draw-time transforms
    private fun syncMatrix() { mtx.setScale(scale, scale); mtx.postTranslate(offX, offY) }
    private fun wx(sx: Float) = (sx - offX) / scale
    private fun wy(sy: Float) = (sy - offY) / scale

    // ----- history -----
    private class Snap(val s: List<Stroke>, val i: List<ImageItem>)
    private val undoStack = ArrayDeque<Snap>()
    private val redoStack = ArrayDeque<Snap>()

    /**
     * Every edit assigns a new list rather than mutating one, so a snapshot only keeps references;
     * history is capped at 200 with the oldest dropped, and any new edit clears redo.
     */
    private fun push() { undoStack.addLast(Snap(strokes, images)); if (undoStack.size > 200) undoStack.removeFirst(); redoStack.clear() }
    /**
     * The current state goes onto the opposite stack before restoring, which is what lets redo
     * undo an undo.
     */
    fun undo(): Boolean { val s = undoStack.removeLastOrNull() ?: return false; redoStack.addLast(Snap(strokes, images)); strokes = s.s; images = s.i; clearSelection(); changed(); return true }
    fun redo(): Boolean { val s = redoStack.removeLastOrNull() ?: return false; undoStack.addLast(Snap(strokes, images)); strokes = s.s; images = s.i; clearSelection(); changed(); return true }

    private fun changed() { cacheDirty = true; invalidate(); listener?.onInkChanged() }
    /** Bulk replace; clears history and never fires onInkChanged. */
    fun setContent(s: List<Stroke>, i: List<ImageItem>) {
        strokes = s; images = i; undoStack.clear(); redoStack.clear()
        cacheDirty = true; needStart = true; invalidate()
    }

    // ----- selection: a set of committed items -----
    private var selS: Set<Stroke> = emptySet()
    private var selI: Set<ImageItem> = emptySet()
    val hasSelection get() = selS.isNotEmpty() || selI.isNotEmpty()

    private fun setSel(s: Set<Stroke>, i: Set<ImageItem>) {
        val was = hasSelection; selS = s; selI = i
        // Fires only when a selection existed or now exists, so clearing an empty selection stays
        // silent.
        if (was || hasSelection) listener?.onSelectionChanged(hasSelection)
        invalidate()
    }
    fun clearSelection() { if (hasSelection) setSel(emptySet(), emptySet()) }

    /**
     * Union of the world bounds of selected items still in the scene; null when none are.
     */
    private fun selBounds(): RectF? {
        var r: RectF? = null
        for (s in strokes) if (s in selS) if (r == null) r = RectF(s.bounds) else r.union(s.bounds)
        for (im in images) if (im in selI) if (r == null) r = im.rect else r.union(im.rect)
        return r
    }

    fun selectedStrokes(): List<Stroke> = strokes.filter { it in selS }

    fun deleteSelection() {
        if (!hasSelection) return
        push()
        strokes = strokes.filterNot { it in selS }
        images  = images.filterNot { it in selI }
        setSel(emptySet(), emptySet())
        changed()
    }

    /** Duplicate the selected items, offset by 28 world units, and select the
     *  copies. The source is left untouched. */
    fun copySelection() {
        if (!hasSelection) return
        push()
        val ns = selectedStrokes().map { it.translated(28f, 28f) }
        val ni = images.filter { it in selI }.map { it.translated(28f, 28f) }
        strokes = strokes + ns
        images  = images + ni
        setSel(HashSet(ns), HashSet(ni))
        changed()
    }

    fun recolorSelection(c: Int) {
        if (selS.isEmpty()) return
        push()
        mapSel({ it.recolored(c) }, { it })
    }

    fun scaleSelection(f: Float) {
        val box = selBounds() ?: return
        val cx = box.centerX(); val cy = box.centerY(); push()
        mapSel({ it.scaled(cx, cy, f) }, { it.scaled(cx, cy, f) })
    }

    private fun mapSel(fs: (Stroke) -> Stroke, fi: (ImageItem) -> ImageItem) {
        val ns = HashSet<Stroke>(); val ni = HashSet<ImageItem>()
        // Mapped items are new objects, so a fresh selection set is built from them; the old set
        // would no longer match the scene.
        strokes = strokes.map { if (it in selS) fs(it).also(ns::add) else it }
        images  = images.map { if (it in selI) fi(it).also(ni::add) else it }
        setSel(ns, ni); changed()
    }

    /** Place a bitmap at the centre of the current view and select it. */
    fun addImage(bmp: Bitmap, data: ByteArray) {
        // Image width is capped at 60% of the view width in world units, keeping the aspect ratio.
        // Example: view 1000 px at scale 2 caps at 300, so an 800x400 bitmap is placed at 300x150.
        val maxW = width * 0.6f / scale
        val w = minOf(bmp.width.toFloat(), maxW)
        val h = bmp.height * w / bmp.width
        val cx = wx(width / 2f); val cy = wy(height / 2f)
        val im = ImageItem(bmp, data, cx - w / 2, cy - h / 2, w, h)
        push(); images = images + im; changed()
        // The tool must be set before setSel: assigning any tool other than LASSO clears the
        // selection.
        tool = Tool.LASSO; setSel(emptySet(), hashSetOf(im))
    }

    // ----- view placement -----
    /** Content-start: start of the content at the top-left, 100% scale. */
    fun goToStart() {
        scale = 1f
        val b = Ink.contentBounds(strokes, images)
        // Puts the content's top-left corner 24 dp in from the view corner at scale 1.
        offX = if (b == null) 0f else 24f * dens - b.left
        offY = if (b == null) 0f else 24f * dens - b.top
        cacheDirty = true; invalidate()
    }
    fun fitAll() {
        val b = Ink.contentBounds(strokes, images) ?: return goToStart()
        val pad = 24f * dens
        // Fits the larger relative extent inside a 24 dp margin, clamped to 0.1..2; extents are
        // floored at 1 so a single-point scene does not divide by zero.
        scale = minOf((width - 2 * pad) / maxOf(b.width(), 1f), (height - 2 * pad) / maxOf(b.height(), 1f)).coerceIn(0.1f, 2f)
        offX = (width - b.width() * scale) / 2f - b.left * scale
        offY = (height - b.height() * scale) / 2f - b.top * scale
        cacheDirty = true; invalidate()
    }
    private var needStart = true

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        // Placement needs a real size, so goToStart waits for the first non-zero width after
        // construction or setContent.
        if (needStart && w > 0) { needStart = false; goToStart() }
        cacheDirty = true
    }

    // ----- the baked ink/paper cache -----
    private var cache: Bitmap? = null
    private var cScale = 0f
    private var cOffX = 0f
    private var cOffY = 0f
    private var cacheDirty = true
    private var transforming = false   // a finger pan/zoom is in progress

    /** Rasterise paper + scene into the screen-sized, view-aligned cache bitmap. */
    private fun rebuildCache() {
        // With no size yet nothing is baked and cacheDirty stays set for a later frame.
        if (width <= 0 || height <= 0) return
        var c = cache
        if (c == null || c.width != width || c.height != height) {
            c?.recycle()
            c = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            cache = c
        }
        val g = Canvas(c)
        g.save()
        g.concat(mtx)
        // Cull to the world area visible in the view.
        val a0x = wx(0f); val a0y = wy(0f)
        val a1x = wx(width.toFloat()); val a1y = wy(height.toFloat())
        val area = RectF(a0x, a0y, a1x, a1y)
        Ink.renderAll(g, strokes, images, background, paper, area, scale,
            if (moving) selS else null, if (moving) selI else null)
        g.restore()
        cScale = scale; cOffX = offX; cOffY = offY; cacheDirty = false
    }

    override fun onDraw(canvas: Canvas) {
        if (width <= 0) return
        syncMatrix()

        val c = cache
        if (transforming && c != null && !cacheDirty) {
            // Pan/zoom: blit the static bitmap under the current transform and do
            // NOT rebuild — each frame is one bitmap draw.
            // The cache is rebuilt when the gesture ends.
            canvas.drawColor(Ink.paperColor(paper))
            val k = scale / cScale
            tmpM.setScale(k, k)
            // Cache pixel p holds world w at p = w * cScale + cOff, so the screen position is w *
            // scale + off = p * k + (off - k * cOff). Example: cScale 1, cOff (0, 0), scale 2, off
            // (-100, -50) gives k 2 and translate (-100, -50).
            tmpM.postTranslate(offX - k * cOffX, offY - k * cOffY)
            canvas.drawBitmap(c, tmpM, null)
        } else {
            // Any difference between the current transform and the one baked at rebuild time
            // forces a re-render, so after a gesture ends the first non-transforming frame
            // rebuilds at the new view.
            if (cacheDirty || c == null || cScale != scale || cOffX != offX || cOffY != offY) rebuildCache()
            cache?.let { canvas.drawBitmap(it, 0f, 0f, null) }
        }

        // World-space overlays: moved selection, live stroke, shape preview.
        canvas.save()
        canvas.concat(mtx)
        if (moving) {   // exclude the selection from the baked cache and draw it offset
            for (im in images) if (im in selI) Ink.drawImage(canvas, im, mvDx, mvDy)
            for (s in strokes) if (s in selS && s.tool == Tool.HIGHLIGHTER) Ink.drawStroke(canvas, s, mvDx, mvDy)   // highlighter underneath
            for (s in strokes) if (s in selS && s.tool != Tool.HIGHLIGHTER) Ink.drawStroke(canvas, s, mvDx, mvDy)
        }
        if (mode == M_DRAW && raw.size >= 3) Ink.drawPts(canvas, liveTool, liveColor, livePts())
        if (mode == M_SHAPE) shapePts?.let { Ink.drawPts(canvas, Tool.PEN, inkColor, it) }
        canvas.restore()

        // Screen-space UI: lasso, selection bounds, the erase ring.
        if (mode == M_LASSO && lasso.size >= 4) {
            lassoPath.reset()
            // The lasso is kept in world units and mapped each frame, so it follows a pan.
            lassoPath.moveTo(lasso.a[0] * scale + offX, lasso.a[1] * scale + offY)
            var i = 2
            while (i < lasso.size) { lassoPath.lineTo(lasso.a[i] * scale + offX, lasso.a[i + 1] * scale + offY); i += 2 }
            canvas.drawPath(lassoPath, lassoPaint)
        }
        if (hasSelection) {
            selBounds()?.let { box ->
                var dx = 0f; var dy = 0f
                if (moving) { dx = mvDx; dy = mvDy }
                // The box is offset in world units, mapped to screen, then grown by 6 dp of screen
                // space.
                val r = RectF(box); r.offset(dx, dy); mtx.mapRect(r); r.inset(-6f * dens, -6f * dens)
                canvas.drawRect(r, selPaint)
            }
        }
        // Eraser ring shows only while erasing.
        if (mode == M_ERASE && eraserShow) {
            canvas.drawCircle(eraserX, eraserY, eraseRadiusPx(), eraserPaint)
        }
    }

    private val selPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = 0xFF2C62C9.toInt(); strokeWidth = 1.5f * dens
        pathEffect = DashPathEffect(floatArrayOf(8f * dens, 5f * dens), 0f) }
    private val lassoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = 0xFF2C62C9.toInt(); strokeWidth = 1.5f * dens
        pathEffect = DashPathEffect(floatArrayOf(6f * dens, 4f * dens), 0f) }
    private val eraserPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = 0xFF777777.toInt(); strokeWidth = 1.2f * dens }
    private val lassoPath = Path()

    // ====================================================================
    // Touch: gesture upgrade + one action (single point of input for draw
    // /erase/select/move). The active pointer is serviced per historical
    // event so high report rates become dense geometry.
    // ====================================================================

    private val M_NONE = 0; private val M_DRAW = 1; private val M_PAN = 2; private val M_GESTURE = 3
    private val M_LASSO = 4; private val M_MOVE = 5; private val M_ERASE = 6; private val M_DONE = 7
    private val M_SHAPE = 8        // dragging out a circle/polygon to commit as one ink shape
    private var mode = M_NONE
    private var activeId = -1
    private var activeStylus = false
    private var panLastX = 0f; private var panLastY = 0f
    private var panStartX = 0f; private var panStartY = 0f
    private var panStarted = false
    private var tapEligible = false
    private var tapMoved = false
    private var tapMax = 0
    private var tapT0 = 0L
    private var gStartDist = 1f; private var gStartScale = 1f
    private var gWorldX = 0f; private var gWorldY = 0f

    private fun fingerDraws() = when (fingerMode) {
        1 -> true
        2 -> false
        else -> !stylusSeen     // auto: draw only until a stylus appears
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                tapT0 = e.eventTime; tapMax = 1; tapMoved = false
                tapEligible = true
                val tt = e.getToolType(0)
                val stylus = (tt == MotionEvent.TOOL_TYPE_STYLUS) || (tt == MotionEvent.TOOL_TYPE_ERASER)
                if (stylus && !stylusSeen) { stylusSeen = true; listener?.onStylusSeen() }
                activeId = e.getPointerId(0)
                activeStylus = stylus
                if (stylus || fingerDraws()) startAction(e, 0)
                else { mode = M_PAN; panLastX = e.x; panLastY = e.y; panStartX = e.x; panStartY = e.y; panStarted = false }
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                tapMax = maxOf(tapMax, e.pointerCount)
                val idx = e.actionIndex
                val ptt = e.getToolType(idx)
                val stylus = (ptt == MotionEvent.TOOL_TYPE_STYLUS) || (ptt == MotionEvent.TOOL_TYPE_ERASER)
                // Only a pen that is not already drawing takes over; a second stylus during a
                // stylus action falls to the finger branch and is ignored.
                if (stylus && !(isAction() && activeStylus)) {
                    // A pen arrived while a finger is down: any finger action is
                    // abandoned and the pen takes over. The gesture is no longer
                    // eligible for the multi-finger tap undo/redo.
                    if (isAction()) cancelAction()
                    endTransform(); tapEligible = false
                    if (!stylusSeen) { stylusSeen = true; listener?.onStylusSeen() }
                    activeId = e.getPointerId(idx); activeStylus = true
                    startAction(e, idx)
                } else {
                    // Another finger: a stylus action keeps going; a finger
                    // action is cancelled and two fingers start a pinch/pan.
                    if (isAction()) {
                        // A stylus action ignores extra fingers, such as a resting palm, and keeps
                        // going.
                        if (activeStylus) return true
                        // Cancelling rather than finishing leaves tapEligible set, so a finger
                        // stroke that a second finger interrupts can still count as a two-finger
                        // undo tap.
                        cancelAction()
                    }
                    if (e.pointerCount >= 2) startGesture(e)
                }
            }
            MotionEvent.ACTION_MOVE -> when (mode) {
                M_DRAW, M_LASSO, M_ERASE, M_MOVE, M_SHAPE -> moveAction(e)
                M_PAN -> {
                    val dx = e.x - panLastX; val dy = e.y - panLastY
                    // Panning starts only after 8 dp of travel from the down point, so a small
                    // jitter stays a tap.
                    if (!panStarted && hypot(e.x - panStartX, e.y - panStartY) > 8f * dens) {
                        panStarted = true; transforming = true; tapMoved = true
                    }
                    if (panStarted) { offX += dx; offY += dy; invalidate() }
                    panLastX = e.x; panLastY = e.y
                }
                M_GESTURE -> gesture(e)
            }
            MotionEvent.ACTION_POINTER_UP -> {
                val upId = e.getPointerId(e.actionIndex)
                // Lifting the acting pointer ends the action, and M_DONE makes the remaining
                // fingers inert until ACTION_UP.
                if (isAction() && upId == activeId) { finishAction(); mode = M_DONE }
                else if (mode == M_GESTURE) { endTransform(); mode = M_DONE }
            }
            MotionEvent.ACTION_UP -> {
                if (isAction()) finishAction()
                if (mode == M_PAN || mode == M_GESTURE) endTransform()
                // A tap needs under 300 ms, no pan or pinch movement, and no finished action or
                // pen arrival; two fingers undo, three or more redo.
                if (tapEligible && !tapMoved && e.eventTime - tapT0 < 300)
                    if (tapMax >= 3) redo() else if (tapMax == 2) undo()
                mode = M_NONE; invalidate()
            }
            MotionEvent.ACTION_CANCEL -> { if (isAction()) cancelAction(); endTransform(); mode = M_NONE; invalidate() }
        }
        return true
    }

    private fun isAction(): Boolean =
        mode == M_DRAW || mode == M_LASSO || mode == M_ERASE || mode == M_MOVE || mode == M_SHAPE

    // ----- pinch/two-finger gesture (synchronous; short taps undo) -----
    private fun startGesture(e: MotionEvent) {
        val fx = (e.getX(0) + e.getX(1)) / 2; val fy = (e.getY(0) + e.getY(1)) / 2
        // Floored at 1 so the ratio in gesture() never divides by zero when both fingers land on
        // the same spot.
        gStartDist = maxOf(hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1)), 1f)
        gStartScale = scale; gWorldX = wx(fx); gWorldY = wy(fy); gStartCx = fx; gStartCy = fy
        mode = M_GESTURE; transforming = true
    }
    private var gStartCx = 0f; private var gStartCy = 0f
    private fun gesture(e: MotionEvent) {
        // Uses pointer indices 0 and 1, not ids, so after a finger change the pair may differ from
        // the one measured in startGesture.
        if (e.pointerCount < 2) return
        val fx = (e.getX(0) + e.getX(1)) / 2; val fy = (e.getY(0) + e.getY(1)) / 2
        val d = maxOf(hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1)), 1f)
        scale = (gStartScale * d / gStartDist).coerceIn(0.1f, 8f)
        // Keeps the world point first under the finger midpoint under the current midpoint.
        // Example: world (100, 50) at scale 2 with midpoint (500, 400) gives off (300, 300).
        offX = fx - gWorldX * scale; offY = fy - gWorldY * scale
        if (hypot(fx - gStartCx, fy - gStartCy) > 20f * dens ||
            abs(d - gStartDist) > 20f * dens) tapMoved = true
        invalidate()
    }
    private fun endTransform() { if (transforming) { transforming = false; invalidate() } }

    // ----- action lifecycle: route between draw / erase / lasso / move -----
    private val lasso = FBuf()
    private var mvDx = 0f; private var mvDy = 0f
    private var lastT = 0L; private var lastRawX = 0f; private var lastRawY = 0f
    private var sw = 0f

    private var eraserShow = false; private var eraserX = 0f; private var eraserY = 0f
    private var erasePixel = false
    private var erasePushed = false   // push the erase-undo snapshot once per action
    private var moveStartX = 0f; private var moveStartY = 0f; private var moving = false
    // Shape drag origin (world units).
    private var shapeX0 = 0f; private var shapeY0 = 0f

    private var sx = 0f; private var sy = 0f                                 // live smoothed position (world)

    private var rawWX = 0f; private var rawWY = 0f                           // newest raw sample (world)

    private var shapePts: FloatArray? = null                                  // live circle/polygon geometry while a shape drag is in progress

    private var liveCache: FloatArray? = null    // cleared whenever a point is committed

    private fun beginStroke(x: Float, y: Float, p: Float, t: Long) {
        liveTool = tool; liveColor = if (tool == Tool.HIGHLIGHTER) hiColor else inkColor
        raw.clear(); liveCache = null; snapPts = null; snapped = false
        // The first width uses speed 0, since there is no previous sample.
        sx = wx(x); sy = wy(y); rawWX = sx; rawWY = sy; sw = widthFor(p, 0f)
        lastT = t; lastRawX = x; lastRawY = y
        anchorX = x; anchorY = y
        raw.add(sx); raw.add(sy); raw.add(sw)
    }

    private fun livePts(): FloatArray {
        // A snapped shape overrides the smoothed points for preview and commit.
        snapPts?.let { return it }
        liveCache?.let { return it }
        // The highlighter gets at least 0.35 smoothing; the result is memoised until the next
        // committed point.
        val f = Smooth.process(raw.a, if (liveTool == Tool.HIGHLIGHTER) maxOf(smoothing, 0.35f) else smoothing, raw.size / 3)
        liveCache = f; return f
    }

    private fun widthFor(p: Float, speedPxMs: Float): Float {
        if (liveTool == Tool.HIGHLIGHTER) return hiWidth
        val base = if (liveTool == Tool.PENCIL) pencilWidth else penWidth
        // Stylus factor runs from 0.45 at zero pressure to 1.4 at full. Finger factor is 1.25 at
        // rest, dropping 0.25 per dp/ms, clamped to 0.6..1.25. Example: pen 5 at pressure 0.5
        // gives 4.625.
        val pf = if (activeStylus) 0.45f + 0.95f * p.coerceIn(0f, 1f)
                 else (1.25f - 0.25f * (speedPxMs / dens)).coerceIn(0.6f, 1.25f)
        return base * pf
    }

    /** Start an action: erase (eraser tip, stylus button or eraser tool),
     *  select (lasso/move), shape, or draw. */
    private fun startAction(e: MotionEvent, idx: Int) {
        val x = e.getX(idx); val y = e.getY(idx)
        // Kotlin's infix `and` binds tighter than `!=`, so this is (buttonState and BUTTON) != 0.
        // The side button or eraser end always stroke-erases, whatever the tool.
        val eraser = e.buttonState and MotionEvent.BUTTON_STYLUS_PRIMARY != 0 ||
                     e.getToolType(idx) == MotionEvent.TOOL_TYPE_ERASER
        if (eraser) {
            mode = M_ERASE; erasePixel = false; erasePushed = false; eraseAt(x, y); return
        }
        when (tool) {
            Tool.ERASE_STROKE, Tool.ERASE_PIXEL -> { mode = M_ERASE; erasePixel = (tool == Tool.ERASE_PIXEL); erasePushed = false; eraseAt(x, y); return }
            Tool.SHAPE -> {
                mode = M_SHAPE; shapeX0 = wx(x); shapeY0 = wy(y); shapePts = null
                return
            }
            Tool.LASSO -> {
                // The 12 dp grab margin is converted to world units so it stays the same size on
                // screen at any zoom.
                val b = selBounds()?.let { RectF(it).apply { inset(-12f * dens / scale, -12f * dens / scale) } }
                if (b != null && b.contains(wx(x), wy(y))) {
                    mode = M_MOVE; moveStartX = wx(x); moveStartY = wy(y)
                    // Marking the cache dirty forces a rebake without the selected items, which
                    // are then drawn at the drag offset.
                    mvDx = 0f; mvDy = 0f; moving = true; cacheDirty = true; invalidate(); return
                }
                clearSelection()
                mode = M_LASSO; lasso.clear(); lasso.add(wx(x)); lasso.add(wy(y)); return
            }
        }
        mode = M_DRAW
        beginStroke(x, y, e.getPressure(idx), e.eventTime)
    }

    private fun moveAction(e: MotionEvent) {
        // The action follows the pointer by id; if that pointer is gone from the event, the
        // samples are skipped.
        val idx = e.findPointerIndex(activeId); if (idx < 0) return
        val hs = e.historySize
        for (i in 0 until hs) handlePoint(e.getHistoricalX(idx, i), e.getHistoricalY(idx, i),
            e.getHistoricalPressure(idx, i), e.getHistoricalEventTime(i))
        handlePoint(e.getX(idx), e.getY(idx), e.getPressure(idx), e.eventTime)
        invalidate()
    }

    private fun handlePoint(x: Float, y: Float, p: Float, t: Long) {
        when (mode) {
            M_DRAW  -> addStrokePoint(x, y, p, t)
            M_LASSO -> {
                val lx = lasso.a[lasso.size - 2]; val ly = lasso.a[lasso.size - 1]
                if (hypot(wx(x) - lx, wy(y) - ly) * scale > 3f * dens) { lasso.add(wx(x)); lasso.add(wy(y)) }
            }
            M_ERASE -> eraseAt(x, y)
            M_MOVE -> { mvDx = wx(x) - moveStartX; mvDy = wy(y) - moveStartY }
            M_SHAPE -> shapePts = Shapes.fromDrag(shapeKind, polySides, shapeX0, shapeY0, wx(x), wy(y), penWidth)
        }
    }

    private fun finishAction() {
        when (mode) {
            M_DRAW  -> { endStroke() }
            M_LASSO -> { finishLasso() }
            M_ERASE -> { eraserShow = false }
            M_MOVE  -> { commitMove() }
            // A shape is committed as a pen stroke in ink colour; a drag that never moved leaves
            // nothing.
            M_SHAPE -> shapePts?.let { push(); strokes = strokes + Stroke(Tool.PEN, inkColor, it); changed(); shapePts = null }
        }
        // Any finished action rules out the tap undo/redo.
        tapEligible = false
    }

    private fun cancelAction() {
        removeCallbacks(snapRunnable)
        when (mode) {
            M_DRAW  -> { raw.clear(); liveCache = null; snapPts = null }
            M_SHAPE -> { shapePts = null }
            M_LASSO -> { lasso.clear() }
            M_ERASE -> { eraserShow = false }
            M_MOVE  -> { moving = false; mvDx = 0f; mvDy = 0f; cacheDirty = true }
        }
        mode = M_NONE; invalidate()
    }

    // ----- draw: collect points, render smoothed, optional hold-snap -----
    private val raw = FBuf()                           // live stroke points, x,y,w triples (world units)
    private var liveTool = 0; private var liveColor = 0
    private var snapPts: FloatArray? = null
    private var snapped = false
    private var anchorX = 0f; private var anchorY = 0f   // hold-snap stationarity anchor (screen px)
    private val snapRunnable = Runnable { trySnap() }

    /**
     * Add a smoothed point once it has moved at least 0.7 screen px from the
     * last one. The width follows pressure for a stylus and speed for a finger.
     */
    private fun addStrokePoint(x: Float, y: Float, p: Float, t: Long) {
        // After a snap the stroke geometry is frozen; further samples are ignored until lift.
        if (snapped) return
        rawWX = wx(x); rawWY = wy(y)
        // Light smoothing: each sample moves the point 3/4 of the way to the raw tip.
        sx += (rawWX - sx) * 0.75f; sy += (rawWY - sy) * 0.75f
        // dt is at least 1 ms, so samples with equal timestamps do not divide by zero; speed is in
        // screen px per ms.
        val dt = maxOf(1L, t - lastT).toFloat()
        val sp = hypot(x - lastRawX, y - lastRawY) / dt
        // Width eases 35% of the way toward the target per sample, so pressure or speed changes
        // fade in.
        sw += (widthFor(p, sp) - sw) * 0.35f
        lastT = t; lastRawX = x; lastRawY = y
        // Commit only when the smoothed point has moved far enough on screen.
        val ln = raw.size
        // 0.7 screen px is 0.35 world units at scale 2, so point density on screen stays the same
        // at any zoom.
        if (hypot(sx - raw.a[ln - 3], sy - raw.a[ln - 2]) * scale >= 0.7f) {
            raw.add(sx); raw.add(sy); raw.add(sw)
            liveCache = null     // geometry changed
        }
        // Re-arm the hold-to-snap timer whenever the pen leaves the anchor.
        if (hypot(x - anchorX, y - anchorY) > 6f * dens) {
            anchorX = x; anchorY = y; removeCallbacks(snapRunnable)
            // The snap timer is armed only once the stroke has 6 points; it fires after 600 ms
            // unless the pen moves 6 dp from the anchor, which re-arms it.
            if (raw.size / 3 >= 6) postDelayed(snapRunnable, 600L)
        }
    }
    private fun trySnap() {
        if (mode != M_DRAW || snapped) return
        Shapes.fit(livePts(), livePts().size / 3)?.let { snapPts = it; snapped = true; performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); invalidate() }
    }
    private fun endStroke() {
        removeCallbacks(snapRunnable)
        if (!snapped && raw.size >= 3) {
            // The smoothed point lags the pen, so the last raw sample is appended to make the
            // stroke end where the pen lifted, unless it is within 0.5 screen px.
            val ln2 = raw.size; val lx = raw.a[ln2 - 3]; val ly = raw.a[ln2 - 2]
            if (hypot(rawWX - lx, rawWY - ly) * scale > 0.5f) {
                raw.add(rawWX); raw.add(rawWY); raw.add(sw); liveCache = null
            }
        }
        // The committed stroke is exactly the previewed geometry.
        val final = if (raw.size != 0) livePts() else null
        raw.clear(); liveCache = null; snapPts = null
        if (final == null || final.isEmpty()) return
        push(); strokes = strokes + Stroke(liveTool, liveColor, final); changed()
    }

    private fun finishLasso() {
        // Fewer than three vertices cannot enclose anything, so the lasso is dropped without
        // touching the selection.
        if (lasso.size / 2 < 3) { lasso.clear(); return }
        val poly = lasso.toArray(); lasso.clear()
        val ns = HashSet<Stroke>()
        for (s in strokes) {
            var inside = 0
            // A stroke is selected when at least half its points are inside the lasso; empty
            // strokes never are.
            for (i in 0 until s.n) if (inPoly(s.pts[i * 3], s.pts[i * 3 + 1], poly)) inside++
            if (s.n > 0 && inside * 2 >= s.n) ns.add(s)
        }
        val ni = HashSet<ImageItem>()
        // Images are selected by whether their centre lies inside the lasso.
        for (im in images) if (inPoly(im.x + im.w / 2, im.y + im.h / 2, poly)) ni.add(im)
        setSel(ns, ni)
    }

    private fun inPoly(x: Float, y: Float, p: FloatArray): Boolean {
        var r = false; val n = p.size / 2; var j = n - 1
        for (i in 0 until n) {
            val xi = p[i * 2]; val yi = p[i * 2 + 1]; val xj = p[j * 2]; val yj = p[j * 2 + 1]
            // Even-odd ray cast; the division is reached only when yi and yj straddle y, so yj -
            // yi is never zero there.
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) r = !r
            j = i
        }
        return r
    }

    private fun commitMove() {
        moving = false
        val dx = mvDx; val dy = mvDy; mvDx = 0f; mvDy = 0f
        // Drags of 0.5 world units or less are not edits: no undo entry, just a rebake that puts
        // the selection back in the cache.
        if (abs(dx) > 0.5f || abs(dy) > 0.5f) {
            push(); mapSel({ it.translated(dx, dy) }, { it.translated(dx, dy) })
        } else { cacheDirty = true; invalidate() }
    }

    // ----- eraser: knockout out of committed strokes (world-space) -----

    private fun eraseRadiusPx(): Float = (if (erasePixel) 14f else 10f) * dens

    private fun eraseAt(sxp: Float, syp: Float) {
        eraserX = sxp; eraserY = syp
        eraserShow = true
        // 14 dp for the pixel eraser, 10 dp for the stroke eraser, converted to world. Example:
        // density 2 at scale 2 gives 10 world units for the stroke eraser.
        val r = eraseRadiusPx() / scale        // world units
        val cx = wx(sxp); val cy = wy(syp)
        if (!erasePixel) {
            // Stroke eraser: remove a stroke when the path grazes it — one undo per action.
            val kept = strokes.filterNot { hits(it, cx, cy, r) }
            // The undo snapshot is taken before the first change of the action only, so one drag
            // is one undo step.
            if (kept.size != strokes.size) { if (!erasePushed) { push(); erasePushed = true }; strokes = kept; changed() }
        } else {
            // Pixel eraser: strokes the eraser touches are split, dropping the
            // points under it — one undo per action.
            var changedAny = false
            val out = ArrayList<Stroke>(strokes.size + 4)
            for (s in strokes) {
                if (!hits(s, cx, cy, r)) { out.add(s); continue }
                out.addAll(split(s, cx, cy, r)); changedAny = true
            }
            if (changedAny) { if (!erasePushed) { push(); erasePushed = true }; strokes = out; changed() }
        }
        invalidate()
    }

    private fun hits(s: Stroke, cx: Float, cy: Float, r: Float): Boolean {
        val b = s.bounds
        // Cheap reject: the point must lie within the stroke bounds grown by the radius.
        if (cx < b.left - r || cx > b.right + r || cy < b.top - r || cy > b.bottom + r) return false
        val p = s.pts; val n = s.n
        // A one-point stroke is a dot; it counts as hit within the radius plus half its width.
        if (n == 1) return hypot(p[0] - cx, p[1] - cy) <= r + p[2] / 2f
        // Each segment is tested against the radius plus half the width at its end point.
        for (i in 1 until n) if (segDist(cx, cy, p[(i - 1) * 3], p[(i - 1) * 3 + 1], p[i * 3], p[i * 3 + 1]) <= r + p[i * 3 + 2] / 2f) return true
        return false
    }

    private fun split(s: Stroke, cx: Float, cy: Float, r: Float): List<Stroke> {
        val out = ArrayList<Stroke>()
        val cur = FBuf()
        val p = s.pts; val n = s.n
        for (i in 0 until n) {
            val dx = p[i * 3] - cx; val dy = p[i * 3 + 1] - cy
            // A point is removed when it lies within the eraser radius plus a
            // quarter of its width; the pieces around it become new strokes.
            if (hypot(dx, dy) <= r + p[i * 3 + 2] * 0.25f) {
                splitFlush(cur, out, s)
            } else {
                cur.add(p[i * 3]); cur.add(p[i * 3 + 1]); cur.add(p[i * 3 + 2])
            }
        }
        splitFlush(cur, out, s)
        return out
    }

    private fun splitFlush(cur: FBuf, out: ArrayList<Stroke>, s: Stroke) {
        // A piece needs at least two points (six floats); shorter leftovers are dropped.
        if (cur.size >= 6) out.add(Stroke(s.tool, s.color, cur.toArray()))
        cur.clear()
    }

    private fun segDist(px: Float, py: Float, ax: Float, ay: Float, bx: Float, by: Float): Float {
        val vx = bx - ax; val vy = by - ay
        val l2 = vx * vx + vy * vy
        if (l2 == 0f) return hypot(px - ax, py - ay)
        // Projection clamped to the segment, so points beyond an end measure to that end.
        val t = (((px - ax) * vx + (py - ay) * vy) / l2).coerceIn(0f, 1f)
        return hypot(px - (ax + t * vx), py - (ay + t * vy))
    }
}
