/*
 * Drives InkView with synthetic touch events. A stylus drag draws one stroke and fires
 * onStylusSeen once. After that, a one-finger drag pans instead of drawing, and a two-finger
 * spread zooms around the fingers' midpoint.
 */
package space.solderel.knockpad

import android.graphics.PointF
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InkViewTest {
    /**
     * Laying the view out at 400 by 600 gives it a size, so the touches below land inside it.
     */
    private val ink = InkView(RuntimeEnvironment.getApplication()).apply { layout(0, 0, 400, 600) }

    @Test
    fun onceAStylusIsSeenAFingerPansAndTwoFingersPinch() {
        var seen = 0
        ink.listener = object : InkView.Listener {
            override fun onInkChanged() {}
            override fun onStylusSeen() { seen++ }
            override fun onSelectionChanged(has: Boolean) {}
        }
        Drive.drag(ink, PointF(50f, 50f), PointF(150f, 50f), tool = MotionEvent.TOOL_TYPE_STYLUS)
        Drive.drag(ink, PointF(50f, 100f), PointF(150f, 100f))
        assertEquals(1, seen)
        assertEquals(1, ink.strokes.size)
        // The finger moved 100 to the right while the stroke count stayed at 1. An offX above 80
        // shows that most of that move panned the page.
        assertTrue(ink.offX > 80f)
        val x = ink.offX
        ink.dispatchTouchEvent(Drive.event(MotionEvent.ACTION_DOWN, PointF(150f, 300f)))
        ink.dispatchTouchEvent(Drive.event(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), PointF(150f, 300f), PointF(250f, 300f)))
        ink.dispatchTouchEvent(Drive.event(MotionEvent.ACTION_MOVE, PointF(100f, 300f), PointF(300f, 300f)))
        // The fingers start 100 apart (150 to 250) and end 200 apart (100 to 300), so the scale is
        // 2 while their midpoint stays at x 200. If x were 100, the expected offX would be 0.
        assertEquals(2f, ink.scale, 0.001f)
        // The world point under the fingers' midpoint stays under it.
        assertEquals(200f - (200f - x) * 2f, ink.offX, 0.01f)
    }
}
