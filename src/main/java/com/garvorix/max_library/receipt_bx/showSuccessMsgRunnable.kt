/*
 * After a capture, stops the camera, counts the image, and offers three choices: send it and
 * continue, discard it and retake, or send it and finish.
 */
package com.garvorix.max_library.receipt_bx

import com.garvorix.max_library.R
import com.garvorix.max_library.view.TextJavaCamerView
import com.garvorix.max_library.view.dialog.MsgShargooDialog

//采集成功弹框
class showSuccessMsgRunnable(private val activity: ReceiptSacnBXActivity) : Runnable {
    override fun run() {
        activity.findViewById<TextJavaCamerView>(R.id.cameraview).disableView()
        activity.collectionNumber++
        MsgShargooDialog.MsgBuild(activity).setTitle_2("采集完成").setMessage_2("当前第" + activity.collectionNumber + "张")
            .setYesListener("下一张") {
                activity.sendNet()
                activity.initLoadOpenCV()
            }
            .setCenterListener("重新采集") {
                // Undoes the count and drops the latest path, so a retaken first capture shows 1
                // again. Nothing is sent.
                activity.collectionNumber--
                activity.imgPathList.remove(activity.infoImagePath)
                activity.initLoadOpenCV()
            }
            .setCancelListener("完成") {
                activity.isOver = true
                activity.showLoading()
                activity.sendNet()
            }.show()
    }
}
