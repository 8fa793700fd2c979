/*
 * Runs a detection loop on its own thread. It prepares a Looper, stores a Handler for it on the
 * activity, then loops. Each message carries one frame Mat from the camera listener. The frame
 * goes to imgJumpNext, is released, and then pbCheckOver is set so the camera side may send the
 * next frame.
 */
package com.garvorix.max_library.receipt_multiple

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.garvorix.max_library.util.LogUtil
import org.opencv.core.Mat

//模型检测线程
class ReceiptSacnMultipleActivityCheckPbThreadClosure constructor(activity: ReceiptSacnMultipleActivity) : Runnable {
    private val activity: ReceiptSacnMultipleActivity
    override fun run() {
        Looper.prepare()
        // The Handler stays null until this runs, and the camera listener will not post frames
        // while it is null.
        activity.checkPbThreadHandler = Handler(object :Handler.Callback{
            override fun handleMessage(msg: Message): Boolean {
                LogUtil.e("模型运行线程",Thread.currentThread().name)
                val matBitmap=msg.obj as Mat
                activity.imgJumpNext(matBitmap)
                // This thread owns the frame it receives, so it releases it here after imgJumpNext
                // returns.
                matBitmap.release()
                // This reopens the gate the camera thread closed before posting, so only one frame
                // is in detection at a time.
                activity.pbCheckOver = true
                return false
            }
        })
        Looper.loop()
    }

    init {
        this.activity = activity
    }
}
