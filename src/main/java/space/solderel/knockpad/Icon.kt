package space.solderel.knockpad

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/** Toolbar icon: its kind's short word in [color], centred and fitted to the bounds. */
class Icon(private val kind: Int, color: Int) : Drawable() {
    companion object {
        const val PEN = 0
        const val PENCIL = 1
        const val HIGHLIGHTER = 2
        const val SHAPE = 3
        const val SELECT = 4
        const val ERASE_STROKE = 5
        const val ERASE_PIXEL = 6
        const val UNDO = 7
        const val REDO = 8
        const val TEXT = 9
        const val IMAGE = 10
        const val MENU = 11
        private val WORDS = arrayOf(
            "Pen", "Pencil", "Hi", "Shape", "Select", "Erase", "Pixel", "Undo", "Redo", "Text", "Image", "Menu"
        )
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color; textAlign = Paint.Align.CENTER; typeface = Ui.MEDIUM
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        val word = WORDS[kind]
        paint.textSize = 100f
        paint.textSize = minOf(b.height() * 0.6f, b.width() * 100f / paint.measureText(word))
        val fm = paint.fontMetrics
        canvas.drawText(word, b.exactCenterX(), b.exactCenterY() - (fm.ascent + fm.descent) / 2f, paint)
    }

    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(cf: ColorFilter?) { paint.colorFilter = cf }
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
