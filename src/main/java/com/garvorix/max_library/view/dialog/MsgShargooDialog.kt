/*
 * A message dialog filled by MsgBuild: the builder collects an icon, title, message, cancelable
 * flag and up to three buttons, each a text with a listener, and show() creates, fills and shows a
 * new dialog. Title and message are hidden when null or empty. A button is made visible and wired
 * only when its listener is set, and a tap dismisses the dialog before the listener runs.
 */
package com.garvorix.max_library.view.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import com.garvorix.max_library.R

/**
 * 提示框: 标题、内容和最多三个按钮(取消、中间、确定), 点按钮后关闭. 用 MsgBuild 创建.
 */
class MsgShargooDialog(context: Context) : Dialog(context) {

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_msg_shargoo)
    }

    class MsgBuild(private val context: Context) {
        /**
         * An icon of 0 means none: show() then leaves the icon view as the layout has it.
         */
        private var icon = 0
        private var title: String? = null
        private var message: String? = null
        private var cancelable = true
        private var yesText: String? = null
        private var yesListener: ((MsgShargooDialog) -> Unit)? = null
        private var centerText: String? = null
        private var centerListener: ((MsgShargooDialog) -> Unit)? = null
        private var cancelText: String? = null
        private var cancelListener: ((MsgShargooDialog) -> Unit)? = null

        internal fun setIcon(icon: Int): MsgBuild {
            this.icon = icon
            return this
        }

        fun setTitle(title: String?): MsgBuild {
            this.title = title
            return this
        }

        fun setTitle_2(title: String?): MsgBuild = setTitle(title)

        fun setMessage_2(message: String?): MsgBuild {
            this.message = message
            return this
        }

        fun setCancelable(cancelable: Boolean): MsgBuild {
            this.cancelable = cancelable
            return this
        }

        fun setCancelable_2(cancelable: Boolean): MsgBuild = setCancelable(cancelable)

        /**
         * A second call replaces both the text and the listener; the center and cancel setters
         * work the same way.
         */
        fun setYesListener(text: String = "确定", listener: (MsgShargooDialog) -> Unit): MsgBuild {
            yesText = text
            yesListener = listener
            return this
        }

        fun setCenterListener(text: String, listener: (MsgShargooDialog) -> Unit): MsgBuild {
            centerText = text
            centerListener = listener
            return this
        }

        fun setCancelListener(text: String = "取消", listener: (MsgShargooDialog) -> Unit): MsgBuild {
            cancelText = text
            cancelListener = listener
            return this
        }

        fun show(): MsgShargooDialog {
            // Every show() builds a fresh dialog from the builder's current values, so one builder
            // can show several dialogs.
            val dialog = MsgShargooDialog(context)
            // When cancelable is false, the back key does not close the dialog, so it closes
            // through a button or from code.
            dialog.setCancelable(cancelable)
            val ivIcon = dialog.findViewById<ImageView>(R.id.iv_dialog_icon)
            if (icon != 0) {
                ivIcon.setImageResource(icon)
                ivIcon.visibility = View.VISIBLE
            }
            bindText(dialog.findViewById(R.id.tv_dialog_title), title)
            bindText(dialog.findViewById(R.id.tv_dialog_message), message)
            bindButton(dialog, dialog.findViewById(R.id.tv_dialog_cancel), cancelText, cancelListener)
            bindButton(dialog, dialog.findViewById(R.id.tv_dialog_center), centerText, centerListener)
            bindButton(dialog, dialog.findViewById(R.id.tv_dialog_yes), yesText, yesListener)
            dialog.show()
            return dialog
        }

        private fun bindText(textView: TextView, text: String?) {
            textView.text = text
            // An empty string hides the view just as null does.
            textView.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

        private fun bindButton(dialog: MsgShargooDialog, button: TextView, text: String?, listener: ((MsgShargooDialog) -> Unit)?) {
            // Without a listener the button is left as the layout gives it.
            if (listener == null) return
            button.text = text
            button.visibility = View.VISIBLE
            button.setOnClickListener {
                // dismiss runs before the listener, so the dialog closes even if the listener
                // throws, and the listener still receives the dialog.
                dialog.dismiss()
                listener(dialog)
            }
        }
    }
}
