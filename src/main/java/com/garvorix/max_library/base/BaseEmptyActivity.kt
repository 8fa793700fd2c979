package com.garvorix.max_library.base

import a.a.a.e
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

abstract class BaseEmptyActivity : AppCompatActivity() {

    private fun initStatusBar() {
        e.a(this)
                .a(android.R.color.white)//设置状态栏颜色，不设置默认色为透明 can be a color或color resId param
                .c(true)//设置状态栏内容的颜色，需在状态栏颜色mean为true时才有效 param
                .a(true)//设置状态栏是否隐藏
                .b(true)//设置状态栏字体颜色是否暗 param
                .e(16)
                .a()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initStatusBar()
        if (getLayoutId() > 0) {
            setContentView(getLayoutId())
        }
        initData()
    }

    abstract fun getLayoutId(): Int
    open fun initData() {

    }

}
