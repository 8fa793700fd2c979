/*
 * Builds and shows the SDK's message dialogs and forwards button taps and cancellation to one
 * optional listener. The shown dialog is returned so callers can dismiss it.
 */
package com.garvorix.max_library.util

import android.content.Context
import com.garvorix.max_library.view.dialog.MsgShargooDialog

/**
 * 常用提示框
 */
object DialogUtils {

    interface OnClickListener {
        /** 左侧按钮(单按钮框即该按钮) */
        fun onLeftClick()

        /** 右侧按钮 */
        fun onGightClick()

        /** 未点按钮关闭 */
        fun onClose()
    }

    /**
     * 单按钮错误提示
     * @param icon 图标资源, 0 为不显示
     */
    fun showErrorDialog(context: Context, icon: Int, title: String, msg: String?, btnText: String, listener: OnClickListener?): MsgShargooDialog {
        val dialog = MsgShargooDialog.MsgBuild(context)
            .setIcon(icon)
            .setTitle_2(title)
            .setMessage_2(msg)
            .setYesListener(btnText) { listener?.onLeftClick() }
            .show()
        // Cancelling, for example with the back key, calls onClose. With a null listener, nothing
        // is forwarded.
        dialog.setOnCancelListener { listener?.onClose() }
        return dialog
    }

    /**
     * 左"退出"右"重试"的提示
     */
    fun showTokenInvalid(context: Context, title: String, msg: String?, listener: OnClickListener?): MsgShargooDialog {
        val dialog = MsgShargooDialog.MsgBuild(context)
            .setTitle_2(title)
            .setMessage_2(msg)
            .setCancelListener("退出") { listener?.onLeftClick() }
            .setYesListener("重试") { listener?.onGightClick() }
            .show()
        // The cancel-side button "退出" maps to onLeftClick, and "重试" maps to onGightClick.
        dialog.setOnCancelListener { listener?.onClose() }
        return dialog
    }
}
