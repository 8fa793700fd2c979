/*
 * Returns each camera preview frame unchanged for display and, when the activity's isCapt flag is
 * set, sends one copy to getXY on a worker thread. The flag is cleared on the camera thread before
 * the task is queued, so later frames are not sent until it is set again. The worker rotates the
 * copy 90° clockwise and releases both Mats itself.
 */
package com.garvorix.max_library.business_license

import com.garvorix.max_library.util.AppExecutors
import org.opencv.android.CameraBridgeViewBase
import org.opencv.core.Core
import org.opencv.core.Mat

class BusinessLicenseActivityCvCameraViewListenerClosure(private val activity: BusinessLicenseActivity) : CameraBridgeViewBase.CvCameraViewListener2 {
    override fun onCameraFrame(inputFrame: CameraBridgeViewBase.CvCameraViewFrame?): Mat {
        activity.frame_index++
        var rgba = inputFrame?.rgba() ?: Mat()
        if (activity.isCapt){
            activity.isCapt = false
            // Copy the captured frame here, then rotate the copy and look for the license on a worker thread
            val frame = rgba.clone()
            AppExecutors.getInstance().networkIO().execute(Runnable {
                val mat = Mat()
                Core.rotate(frame, mat, Core.ROTATE_90_CLOCKWISE)
                frame.release()
                activity.getXY(mat)
                mat.release()
            })
        }
        return rgba
    }

    override fun onCameraViewStarted(width: Int, height: Int) {
        activity.TAG
        val size = "height:$height,width:$width"
    }

    override fun onCameraViewStopped() {
        activity.TAG
    }
}
