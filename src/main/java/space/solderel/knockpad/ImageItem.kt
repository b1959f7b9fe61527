package space.solderel.knockpad

import android.graphics.Bitmap
import android.graphics.RectF

/**
 * A placed image in world units: the decoded [bitmap] and the file bytes [data] it came from,
 * which are what a note stores.
 */
class ImageItem(val bitmap: Bitmap, val data: ByteArray, val x: Float, val y: Float, val w: Float, val h: Float) {
    /** A new RectF at each read, so callers may union into it. */
    val rect: RectF get() = RectF(x, y, x + w, y + h)

    fun translated(dx: Float, dy: Float) = ImageItem(bitmap, data, x + dx, y + dy, w, h)

    /** A copy scaled by [f] about (cx,cy), position and size alike. */
    fun scaled(cx: Float, cy: Float, f: Float) =
        ImageItem(bitmap, data, cx + (x - cx) * f, cy + (y - cy) * f, w * f, h * f)
}
