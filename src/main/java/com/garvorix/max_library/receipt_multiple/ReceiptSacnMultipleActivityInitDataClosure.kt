/*
 * Receives each camera preview frame and sends it on. The frame is turned upright as needed and
 * copied into its own Mat. That copy goes either to a one-time capture request on the network
 * executor or to the detection thread's Handler. If neither takes it, it is released. The original
 * frame is returned to the view for display. The pbCheckOver and isCapt flags on the activity are
 * shared with other threads.
 */
package com.garvorix.max_library.receipt_multiple

import android.content.res.Configuration
import android.os.Message
import com.garvorix.max_library.R
import com.garvorix.max_library.util.AppExecutors
import com.garvorix.max_library.util.BitmapUtils
import com.garvorix.max_library.util.LogUtil
import com.garvorix.max_library.view.TextJavaCamerView
import org.opencv.android.CameraBridgeViewBase
import org.opencv.core.Core
import org.opencv.core.Mat

class ReceiptSacnMultipleActivityInitDataClosure constructor(activity: ReceiptSacnMultipleActivity) :
    CameraBridgeViewBase.CvCameraViewListener2 {
    private val activity: ReceiptSacnMultipleActivity

    override fun onCameraViewStarted(width: Int, height: Int) {
        activity.TAG
    }

    override fun onCameraViewStopped() {
        activity.TAG
    }

    override fun onCameraFrame(inputFrame: CameraBridgeViewBase.CvCameraViewFrame?): Mat {
        // This counts frames since the last one sent to detection and is reset to zero when a
        // frame is sent.
        activity.frame_index++

        val rgba = inputFrame?.rgba() ?: return Mat()

        val bitmapMat = Mat()
        if (activity.resources.configuration.orientation ==
            Configuration.ORIENTATION_PORTRAIT
        ) {
            // In portrait the copy is rotated, so width and height swap, e.g. 1280x720 becomes
            // 720x1280.
            Core.rotate(rgba, bitmapMat, Core.ROTATE_90_CLOCKWISE)
        } else {
            // A copy is made so that the Mat sent on is separate from the frame returned to the
            // view.
            rgba.copyTo(bitmapMat)
        }

        // The preview rect is worked out once, from the first frame's size, and then reused.
        if (activity.captRect==null){
            activity.captRect= BitmapUtils.getPreviewRect(
                activity.findViewById<TextJavaCamerView>(R.id.cameraview),bitmapMat)
        }

        LogUtil.e("相机返回数据线程","丢失帧数" + activity.frame_index + " 是否可再次发送数据:" +
                activity.pbCheckOver+"  线程名字:"+Thread.currentThread().name)


        // A capture request comes first. Clearing the flag means only this one frame is sent;
        // captRequestDate then owns the Mat and it is not released here.
        if (activity.isCapt==true){
            activity.isCapt=false
            AppExecutors.getInstance().networkIO().execute(object :Runnable{
                override fun run() {
                    activity.captRequestDate(bitmapMat)
                }
            })
        }else{
            // A frame is sent only when the model is ready, no detection is running and the
            // Handler exists. Otherwise the frame is dropped.
            if (activity.modeIsDone == true && activity.frame_index >= 1 && activity.pbCheckOver == true && activity.checkPbThreadHandler != null) {
                activity.frame_index = 0
                // The gate is closed before posting, and the detection thread opens it again once
                // it is done.
                activity.pbCheckOver = false
                val msgDetect = Message.obtain()
                msgDetect.obj = bitmapMat
                activity.checkPbThreadHandler?.sendMessage(msgDetect)
            } else {
                // A frame that is not sent is released at once so that its native memory is freed.
                bitmapMat.release()
            }
        }

        // The unrotated frame is what the view draws.
        return rgba
    }

    init {
        this.activity = activity
    }
}
