/*
 * Serves as the activity's camera listener. Each frame is rotated upright in portrait, then handed
 * once to the UI thread for capture, passed to a background task for model handling, or dropped.
 * The unrotated frame returned is what the preview shows.
 */
package com.garvorix.max_library.carverify

import android.content.res.Configuration

import com.garvorix.max_library.util.AppExecutors

import org.opencv.android.CameraBridgeViewBase
import org.opencv.core.Core
import org.opencv.core.Mat

class CarIdScanActivityMatCallbackClosure(private val activity: CarIdScanActivity) : CameraBridgeViewBase.CvCameraViewListener2{
    override fun onCameraViewStarted(width: Int, height: Int) {
        "height:" + height + ",width:" + width
    }

    override fun onCameraViewStopped() {
    }

    override fun onCameraFrame(inputFrame: CameraBridgeViewBase.CvCameraViewFrame?): Mat? {
        // A missing frame yields an empty Mat, never null.
        val mat = inputFrame?.rgba() ?: return Mat()
        val correctMat = Mat()
        if (activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Core.rotate(mat, correctMat, Core.ROTATE_90_CLOCKWISE)
        } else mat.copyTo(correctMat)
        // While the animation runs, frames are shown but not analysed, so the rotated copy is
        // freed here.
        if(activity.animatorSet?.isRunning == true) return mat.also { correctMat.release() }
        if (activity.downCapture) {
            activity.downCapture = false
            // The UI task owns correctMat and releases it after imgJumpNext, so this path skips
            // the release below.
            activity.runOnUiThread {
                activity.imgJumpNext(correctMat)
                correctMat.release()
            }

            return mat
        }

        if (activity.modeIsDone) {
            activity.frame_index +=  1
            // The counter only grows, so from the fourth counted frame on, each frame qualifies
            // whenever isRunOver is true.
            if(activity.frame_index >= 4){
                if(activity.isRunOver) {
                    AppExecutors.getInstance().diskIO().execute {
                        activity.isRunOver = false
                        activity.handlePreviewFrame(correctMat)
                        correctMat.release()
                        activity.isRunOver = true
                    }
                    return mat
                }
            }
        }
        correctMat.release()
        return mat
    }
}
