/*
 * Receives OpenCV preview frames and returns each RGBA frame unchanged for display, while
 * throttling recognition. The activity's frame_index counts frames; once it reaches 10 and the
 * activity reports no running animation and modeIsDone, the counter resets and a copy of the frame
 * goes to the networkIO executor. There the copy is rotated 90 degrees clockwise and passed to
 * activity.runMode, and both Mats are released.
 */
package com.garvorix.max_library.idcard

import android.util.Log
import com.garvorix.max_library.util.AppExecutors
import com.garvorix.max_library.util.LogUtil
import org.opencv.android.CameraBridgeViewBase.CvCameraViewFrame
import org.opencv.android.CameraBridgeViewBase.CvCameraViewListener2
import org.opencv.core.Core
import org.opencv.core.Mat

/**
 * 监听
 */
class IdCardActivityCvCameraViewListenerClosure(private val activity: IdCardActivity) :
    CvCameraViewListener2 {

    /**
     * 预览图帧刷新的回调
     */
    override fun onCameraFrame(inputFrame: CvCameraViewFrame?): Mat {
        activity.frame_index++;
        // A null frame yields an empty Mat, which is still returned and counted.
        val rgba = inputFrame?.rgba() ?: Mat()
        // The counter is reset only when work is dispatched, so after ten frames every later frame
        // is checked until the animation stops and modeIsDone is true.
        if (activity.frame_index >= 10) {//控制帧数
            if (!activity.isAnimatRunning && activity.modeIsDone) {//判断动画是否正在执行
                activity.frame_index = 0;
                LogUtil.d(activity.TAG, "相机数据回调");
                // The background task gets its own copy because rgba is returned to the view.
                val frame = rgba.clone()
                AppExecutors.getInstance().networkIO().execute(object :Runnable{
                    override fun run() {
                        val matPic = Mat()
                        Core.rotate(frame, matPic, Core.ROTATE_90_CLOCKWISE)// 图片旋转90度
                        frame.release()
                        activity.runMode(matPic);
                        matPic.release()
                    }
                })
            }
        }
        return rgba
    }

    /**
     * 开始
     */
    override fun onCameraViewStarted(width: Int, height: Int) {
        Log.d(activity.TAG, "height:" + height + ",width:" + width)
    }

    /**
     * 结束
     */
    override fun onCameraViewStopped() {
        Log.d(activity.TAG, "调用了onCameraViewStopped")
    }

}
