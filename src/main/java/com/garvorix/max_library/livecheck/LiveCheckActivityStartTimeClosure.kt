/*
 * Handles ticks from the activity's countdown timer. When the timer reports finished and the
 * activity is not finishing, it stops the camera view and shows a retry dialog. Retry reloads
 * OpenCV, restarts the timer and requests the live_detection_sdk model; cancel closes the
 * activity. The time argument is ignored.
 */
package com.garvorix.max_library.livecheck

import com.garvorix.max_library.R
import com.garvorix.max_library.view.dialog.MsgShargooDialog

import org.opencv.android.JavaCameraView

class LiveCheckActivityStartTimeClosure(private val liveCheckActivity: LiveCheckActivity) : (Long, Boolean) -> Unit {

    override fun invoke(time: Long, isFinish: Boolean) {
        // 计时结束且页面未关闭时提示重试
        if (isFinish && !liveCheckActivity.isFinishing) {

            // The camera view may be missing from the layout, hence the null check.
            if (liveCheckActivity.findViewById<JavaCameraView>(R.id.cameraview) != null) {
                liveCheckActivity.findViewById<JavaCameraView>(R.id.cameraview).disableView()
            }
            MsgShargooDialog.MsgBuild(liveCheckActivity)
                    .setTitle_2("正对手机更容易成功")
                    .setYesListener("重试") { dialog: MsgShargooDialog ->
                        liveCheckActivity.initLoadOpenCV()
                        liveCheckActivity.startTime()
                        liveCheckActivity.p.getModel("live_detection_sdk")
                    }.setCancelListener { dialog: MsgShargooDialog ->
                        liveCheckActivity.finish()
                    }
                    .show()
        }


    }


}
