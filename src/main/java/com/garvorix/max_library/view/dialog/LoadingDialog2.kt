/*
 * A title-less loading dialog that a tap outside does not close; setMsg fills its text.
 */
package com.garvorix.max_library.view.dialog

import android.app.Dialog
import android.content.Context
import android.view.Window
import android.widget.TextView
import com.garvorix.max_library.R

/**
 * 加载中提示框
 */
open class LoadingDialog2(context: Context) : Dialog(context) {

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_loading)
        setCanceledOnTouchOutside(false)
    }

    fun setMsg(msg: String) {
        // setMsg can run before show, since init has already set the content view.
        findViewById<TextView>(R.id.tv_loading_msg).text = msg
    }
}
