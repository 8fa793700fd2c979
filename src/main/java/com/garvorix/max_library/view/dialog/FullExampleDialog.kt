/*
 * A full-screen black dialog that shows one image resource and closes when the image is tapped;
 * setImg returns the dialog, so setImg(id).show() can chain.
 */
package com.garvorix.max_library.view.dialog

import android.app.Dialog
import android.content.Context
import android.widget.ImageView
import com.garvorix.max_library.R

/**
 * 全屏显示示例图片, 点击关闭
 */
class FullExampleDialog(context: Context) : Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {

    init {
        setContentView(R.layout.dialog_full_example)
        findViewById<ImageView>(R.id.iv_example).setOnClickListener { dismiss() }
    }

    fun setImg(resId: Int): FullExampleDialog {
        findViewById<ImageView>(R.id.iv_example).setImageResource(resId)
        return this
    }
}
