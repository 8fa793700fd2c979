/*
 * Handles each OpenCV camera preview frame for receipt scanning. It rotates the frame in portrait
 * and computes the activity's preview rectangle once. It then hands the rotated copy to a
 * background executor, either for a requested capture or, once modeIsDone is set, each time
 * frame_index reaches 10. The rotated copy is released on whichever path takes it, and the
 * unrotated rgba frame is what the view draws.
 */
package com.garvorix.max_library.receipt

import android.content.res.Configuration
import com.garvorix.max_library.R
import com.garvorix.max_library.util.AppExecutors
import com.garvorix.max_library.util.BitmapUtils
import com.garvorix.max_library.view.TextJavaCamerView
import org.opencv.android.CameraBridgeViewBase
import org.opencv.core.Core
import org.opencv.core.Mat

class ReceiptSacnActivityInitDataClosure(
    private val activity: ReceiptSacnActivity
) : CameraBridgeViewBase.CvCameraViewListener2 {

    override fun onCameraViewStarted(width: Int, height: Int) {
        activity.TAG
    }

    override fun onCameraViewStopped() {
        activity.TAG
    }

    override fun onCameraFrame(inputFrame: CameraBridgeViewBase.CvCameraViewFrame?): Mat {
        activity.frame_index++
        val rgba = inputFrame?.rgba() ?: return Mat()
        val mat = Mat()
        if (activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Core.rotate(rgba, mat, Core.ROTATE_90_CLOCKWISE)
        } else {
            rgba.copyTo(mat)
        }
        // captRect is computed only once, from the first frame's rotated size, and is reused for
        // all later frames.
        if (activity.captRect == null) {
            activity.captRect = BitmapUtils.getPreviewRect(
                activity.findViewById<TextJavaCamerView>(R.id.cameraview),
                mat
            )
        }

        if (activity.isCapt) {
            // The flag is cleared before the background task is submitted, so one request produces
            // exactly one captured frame.
            activity.isCapt = false
            AppExecutors.getInstance().networkIO().execute {
                activity.captRequestDate(mat)
                // The release happens on the worker thread after use, because mat must stay alive
                // after this callback returns.
                mat.release()
            }
        } else if (activity.modeIsDone) {
            if (activity.frame_index >= 10) {
                activity.frame_index = 0
                AppExecutors.getInstance().networkIO().execute {
                    activity.imgJumpNext(mat)
                    mat.release()
                }
                //取10帧后 可以下一步
            } else {
                mat.release()
            }

        } else {
            mat.release()
        }
        // The preview shows the original rgba, not the rotated copy.
        return rgba
    }
}
