/*
 * Collects status bar settings through chained setters and applies them to the activity's window
 * only when init() runs, so a setter called after init() has no effect until init() runs again.
 * init() applies the color, then the light-status-bar font, then fitsSystemWindows on the content
 * root, then the optional soft input mode.
 */
package app.view.bar

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.content.ContextCompat

/**
 * 状态栏样式：颜色、字体深浅、布局避开状态栏、软键盘模式，init() 时作用到窗口
 */
class SystemBarStyler private constructor(private val activity: Activity) {
    private var barColor = Color.TRANSPARENT //不设置默认透明
    private var darkFont = false
    private var fits = false
    private var keyboard = false
    /**
     * Used only when keyboardEnable(true) was set; otherwise the window keeps its own soft input
     * mode.
     */
    private var softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE

    companion object {
        fun with(activity: Activity): SystemBarStyler = SystemBarStyler(activity)
    }

    /** 状态栏颜色，颜色资源 id */
    fun statusBarColor(colorRes: Int): SystemBarStyler {
        barColor = ContextCompat.getColor(activity, colorRes)
        return this
    }

    /** 状态栏颜色，如 "#0d1E2D" */
    fun statusBarColor(color: String): SystemBarStyler {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, such as
        // one without the leading '#'.
        barColor = Color.parseColor(color)
        return this
    }

    /** 状态栏字体是否深色 */
    fun statusBarDarkFont(dark: Boolean): SystemBarStyler {
        darkFont = dark
        return this
    }

    /** 布局是否避开状态栏 */
    fun fitsSystemWindows(fits: Boolean): SystemBarStyler {
        this.fits = fits
        return this
    }

    /** 是否按 keyboardMode 设置软键盘模式 */
    fun keyboardEnable(enable: Boolean): SystemBarStyler {
        keyboard = enable
        return this
    }

    fun keyboardMode(mode: Int): SystemBarStyler {
        softInputMode = mode
        return this
    }

    fun init() {
        val window = activity.window
        // The translucent flag must be cleared and the window must draw system bar backgrounds, or
        // the statusBarColor set below is not shown.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = barColor
        val decor = window.decorView
        // Only the light-status-bar bit is set or cleared, so other visibility flags already on
        // the decor view are kept.
        decor.systemUiVisibility = if (darkFont) {
            decor.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
        if (fits) {
            val content = activity.findViewById<ViewGroup>(android.R.id.content)
            // Falls back to the content frame itself when setContentView has added no child yet.
            // Passing false never clears an earlier true.
            val root = content.getChildAt(0) ?: content
            root.fitsSystemWindows = true
            // Asks for insets to be dispatched again so the new flag takes effect on a view that
            // is already laid out.
            root.requestApplyInsets()
        }
        if (keyboard) {
            window.setSoftInputMode(softInputMode)
        }
    }
}
