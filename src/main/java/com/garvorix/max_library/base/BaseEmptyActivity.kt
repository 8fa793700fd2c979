/*
 * Provides a minimal base activity on plain AppCompatActivity that, during onCreate, styles the
 * system bars, then sets the subclass's layout, then calls initData, in that order.
 */
package com.garvorix.max_library.base

import app.view.bar.SystemBarStyler
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity

abstract class BaseEmptyActivity : AppCompatActivity() {

    private fun initStatusBar() {
        SystemBarStyler.with(this)
                .statusBarColor(android.R.color.white)//设置状态栏颜色，不设置默认色为透明 can be a color或color resId param
                .statusBarDarkFont(true)//设置状态栏内容的颜色，需在状态栏颜色mean为true时才有效 param
                .fitsSystemWindows(true)//设置状态栏是否隐藏
                .keyboardEnable(true)//设置状态栏字体颜色是否暗 param
                .keyboardMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                .init()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initStatusBar()
        // A layout id of zero or less skips setContentView, and initData still runs afterwards.
        if (getLayoutId() > 0) {
            setContentView(getLayoutId())
        }
        initData()
    }

    abstract fun getLayoutId(): Int
    open fun initData() {

    }

}
