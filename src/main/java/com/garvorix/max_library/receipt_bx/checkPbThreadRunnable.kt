/*
 * Makes the running thread a looper thread and hands the activity a handler bound to it, so Mat
 * frames are checked off the caller's thread.
 */
package com.garvorix.max_library.receipt_bx

import android.os.Handler
import android.os.Looper
import com.garvorix.max_library.util.LogUtil
import org.opencv.core.Mat

//模型检测线程
class checkPbThreadRunnable(private val activity: ReceiptSacnBXActivity) : Runnable {
    override fun run() {
        Looper.prepare()
        activity.checkPbThreadHandler = Handler { msg ->
            LogUtil.e("模型运行线程", Thread.currentThread().name)
            // imgJumpNext must not keep the Mat, because it is released before pbCheckOver is set
            // to true.
            val matBitmap = msg.obj as Mat
            activity.imgJumpNext(matBitmap)
            matBitmap.release()
            activity.pbCheckOver = true
            false
        }
        Looper.loop()
    }
}
