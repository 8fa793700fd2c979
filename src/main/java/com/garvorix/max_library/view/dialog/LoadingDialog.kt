/*
 * Adds show(msg), which sets the loading text and then shows the dialog.
 */
package com.garvorix.max_library.view.dialog

import android.content.Context

/**
 * 加载中提示框, show(msg) 设置文字并显示
 */
class LoadingDialog(context: Context) : LoadingDialog2(context) {

    fun show(msg: String) {
        setMsg(msg)
        show()
    }
}
