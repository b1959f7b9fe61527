/*
 * Builds a flat look for views made in code: shared colours, dp-to-pixel conversion, backgrounds
 * that switch to a pressed grey while touched, and factories for icon buttons, text buttons,
 * dividers and colour swatches. setActive swaps a button's background between the layered active
 * look and the plain flat one, so the same view can be toggled any number of times. setupWindow
 * makes the system bars light and pads the root view by the system-bar and keyboard insets each
 * time insets are dispatched. Sizes go through dp so they scale with screen density.
 */
package space.solderel.knockpad

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/**
 * Flat-UI helpers built on solid-colour drawables (StateListDrawable).
 */
object Ui {
    const val CHROME = 0xFFFFFFFF.toInt()
    const val DIVIDER = 0xFFDEDEDE.toInt()
    const val PRESSED = 0xFFEBEBEB.toInt()
    const val FIELD = 0xFFF2F2F2.toInt()
    const val SUB = 0xFF757575.toInt()

    /* ink-like, not pure black */
    const val ACCENT = 0xFF1C1C1C.toInt()
    /**
     * Same value as ACCENT; used here for icon tint, button text and the active underline.
     */
    const val INK = 0xFF1C1C1C.toInt()

    const val ACTIVE = 0xFFE2E2E2.toInt()

    val MEDIUM: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

    // Shared palettes.
    val INK_COLORS = intArrayOf(
        0xFF1B1B1B.toInt(), 0xFF1A4FB5.toInt(), 0xFFB3261E.toInt(), 0xFF1E7B34.toInt(), 0xFF6A3D9A.toInt(),
        0xFF7A4A1E.toInt(), 0xFF6B6B6B.toInt(), 0xFFD2691E.toInt()
    )
    val HI_COLORS = intArrayOf(0xFFFFE14D.toInt(), 0xFF8BE38B.toInt(), 0xFFFF9ECF.toInt(), 0xFF8ECBFF.toInt(), 0xFFFFB866.toInt())

    /**
     * Multiplies by the screen density, e.g. 10dp at density 2.75 gives 27.5 px.
     */
    fun dp(c: Context, v: Float) = v * c.resources.displayMetrics.density
    /**
     * toInt truncates, so 1dp at density 0.75 becomes 0 px; the dividers and swatch outline clamp
     * to at least 1 for that reason.
     */
    fun dpi(c: Context, v: Float) = dp(c, v).toInt()

    /**
     * A StateListDrawable uses the first state set that matches. The empty set matches everything,
     * so it must come after the pressed entry, or the pressed colour would never show.
     */
    fun flat(fill: Int = Color.TRANSPARENT): Drawable =
        StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(PRESSED))
            addState(intArrayOf(), ColorDrawable(fill))
        }

    // Active = grey fill + 2dp ink underline.
    private fun activeBg(c: Context): Drawable {
        val under = dpi(c, 2f)
        // Layer 1, the ink colour, is drawn over the grey fill in layer 0.
        return LayerDrawable(arrayOf(ColorDrawable(ACTIVE), ColorDrawable(INK))).apply {
            // Bottom gravity with horizontal fill and a fixed layer height turns the ink layer
            // into a full-width strip along the bottom edge instead of covering the whole view.
            setLayerGravity(1, Gravity.BOTTOM or Gravity.FILL_HORIZONTAL)
            setLayerHeight(1, under)
        }
    }

    /** Icon button: flat, 46dp square. */
    fun iconBtn(c: Context, kind: Int, label: String, click: (View) -> Unit): ImageView =
        ImageView(c).apply {
            setImageDrawable(Icon(kind, INK))
            // With 10dp padding on each side of the 46dp square, 26dp is left for the icon.
            val p = dpi(c, 10f); setPadding(p, p, p, p)
            background = flat()
            contentDescription = label
            tooltipText = label
            isClickable = true
            setOnClickListener { click(it) }
            layoutParams = LinearLayout.LayoutParams(dpi(c, 46f), dpi(c, 46f))
        }

    /** Underline + grey-background active state for icon or text buttons. */
    fun setActive(v: View, on: Boolean) { v.background = if (on) activeBg(v.context) else flat() }

    /**
     * Height is fixed at 44dp and width wraps the label. There is no vertical padding; gravity
     * centres the text.
     */
    fun textBtn(c: Context, label: String, click: (View) -> Unit): TextView =
        TextView(c).apply {
            text = label
            textSize = 14f
            typeface = MEDIUM
            setTextColor(INK)
            gravity = Gravity.CENTER
            setPadding(dpi(c, 14f), 0, dpi(c, 14f), 0)
            background = flat()
            isClickable = true
            setOnClickListener { click(it) }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dpi(c, 44f)
            )
        }

    fun vDivider(c: Context): View = View(c).apply {
        setBackgroundColor(DIVIDER)
        // At least 1 px wide, 26dp tall, centred vertically in a horizontal row with 6dp on each
        // side.
        layoutParams = LinearLayout.LayoutParams(dpi(c, 1f).coerceAtLeast(1), dpi(c, 26f)).apply {
            setMargins(dpi(c, 6f), 0, dpi(c, 6f), 0)
            gravity = Gravity.CENTER_VERTICAL
        }
    }

    fun hDivider(c: Context): View = View(c).apply {
        setBackgroundColor(DIVIDER)
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpi(c, 1f).coerceAtLeast(1))
    }

    /** Square colour swatch with a thin outline. */
    fun swatch(c: Context, color: Int, sizeDp: Float): Drawable =
        GradientDrawable().apply {
            setColor(color)
            setStroke(dpi(c, 1f).coerceAtLeast(1), 0x33000000)
            cornerRadius = 0f
            // Both bounds and intrinsic size are set, so the swatch has a size whether it is drawn
            // directly or measured by a view.
            val sz = dpi(c, sizeDp); setBounds(0, 0, sz, sz); setSize(sz, sz)
        }

    fun toast(c: Context, msg: String) = Toast.makeText(c, msg, Toast.LENGTH_LONG).show()

    /** Light system bars; root is padded by the system-bar and keyboard insets. */
    fun setupWindow(a: Activity, root: View) {
        a.window.decorView.setBackgroundColor(CHROME)
        // From API 30 the insets controller sets the bar appearance; older versions use the
        // deprecated visibility flags.
        if (Build.VERSION.SDK_INT >= 30) {
            // The first argument gives the values and the second the mask. The same two flags in
            // both turn on just those bits. The safe call skips this when there is no controller.
            a.window.insetsController?.setSystemBarsAppearance(
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
            )
        } else {
            @Suppress("DEPRECATION")
            a.window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
        // Runs on every inset dispatch; when the keyboard opens, the bottom padding grows to cover
        // it.
        root.setOnApplyWindowInsetsListener { v, ins ->
            if (Build.VERSION.SDK_INT >= 30) {
                // Combines the bar and keyboard insets per edge into one padding.
                val bars = ins.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.ime())
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                // Returns the insets unconsumed, so child views still receive them.
                ins
            } else {
                @Suppress("DEPRECATION")
                v.setPadding(
                    ins.systemWindowInsetLeft, ins.systemWindowInsetTop,
                    ins.systemWindowInsetRight, ins.systemWindowInsetBottom
                )
                ins
            }
        }
    }
}
