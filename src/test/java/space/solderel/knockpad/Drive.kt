package space.solderel.knockpad

import android.app.Activity
import android.app.AlertDialog
import android.graphics.PointF
import android.os.Looper
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Drives views as a user would: touches, and taps on controls by their labels. */
object Drive {
    private var clock = 10_000L

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun event(action: Int, vararg p: PointF, tool: Int = MotionEvent.TOOL_TYPE_FINGER, down: Long = clock): MotionEvent {
        val props = Array(p.size) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = tool } }
        val coords = Array(p.size) { i -> MotionEvent.PointerCoords().apply { x = p[i].x; y = p[i].y; pressure = 0.5f; size = 1f } }
        return MotionEvent.obtain(down, clock, action, p.size, props, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
    }

    /** Presses at the first point, moves through the others in small steps and lifts at the last. */
    fun drag(v: View, vararg p: PointF, tool: Int = MotionEvent.TOOL_TYPE_FINGER) {
        press(v, p, tool)
        lift(v, p.last(), tool)
    }

    fun press(v: View, p: Array<out PointF>, tool: Int = MotionEvent.TOOL_TYPE_FINGER) {
        val down = clock
        v.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, p[0], tool = tool))
        for (i in 1 until p.size) for (k in 1..12) {
            clock += 16
            val f = k / 12f
            val q = PointF(p[i - 1].x + (p[i].x - p[i - 1].x) * f, p[i - 1].y + (p[i].y - p[i - 1].y) * f)
            v.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, q, tool = tool, down = down))
        }
    }

    fun lift(v: View, p: PointF, tool: Int = MotionEvent.TOOL_TYPE_FINGER) {
        clock += 16
        v.dispatchTouchEvent(event(MotionEvent.ACTION_UP, p, tool = tool))
        clock += 1000
        idle()
    }

    /** A quick tap of [fingers] fingers side by side. */
    fun tap(v: View, fingers: Int) {
        val down = clock
        val p = Array(fingers) { PointF(100f + 40f * it, 150f) }
        v.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, p[0]))
        for (n in 2..fingers) v.dispatchTouchEvent(
            event(MotionEvent.ACTION_POINTER_DOWN or ((n - 1) shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), *p.sliceArray(0 until n), down = down)
        )
        clock += 60
        for (n in fingers downTo 2) v.dispatchTouchEvent(
            event(MotionEvent.ACTION_POINTER_UP or ((n - 1) shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), *p.sliceArray(0 until n), down = down)
        )
        lift(v, p[0])
    }

    fun <T : View> find(root: View, type: Class<T>): List<T> =
        listOfNotNull(type.takeIf { it.isInstance(root) }?.cast(root)) +
            if (root is ViewGroup) (0 until root.childCount).flatMap { find(root.getChildAt(it), type) } else emptyList()

    /** The control whose text or description is exactly [label]. */
    fun control(a: Activity, label: String): View =
        find(a.window.decorView, View::class.java).first {
            it.contentDescription == label || (it as? TextView)?.text?.toString() == label
        }

    fun click(a: Activity, label: String) { control(a, label).performClick(); idle() }

    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    fun confirm() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }

    /** Picks [label] from the latest dialog's list. */
    fun pick(label: String) {
        val d = shadowOf(dialog())
        d.clickOnItem(d.items.indexOfFirst { it.toString() == label })
        idle()
    }
}
