package com.garvorix.max_library.business_license

import com.garvorix.max_library.util.AppExecutors
import org.opencv.android.CameraBridgeViewBase
import org.opencv.core.Core
import org.opencv.core.Mat

class BusinessLicenseActivityCvCameraViewListenerClosure(private val activity: BusinessLicenseActivity) : CameraBridgeViewBase.CvCameraViewListener2 {
    override fun onCameraFrame(inputFrame: CameraBridgeViewBase.CvCameraViewFrame?): Mat {
        activity.frame_index++
        var res = inputFrame?.rgba() ?: Mat()
        if (activity.isCapt){
            activity.isCapt = false
            // Rotate a copy of the captured frame and look for the license on a worker thread
            AppExecutors.getInstance().networkIO().execute(Runnable {
                val mat = Mat()
                Core.rotate(res.clone(), mat, Core.ROTATE_90_CLOCKWISE)
                activity.getXY(mat)
                mat.release()
            })
        }
        return res
    }

    override fun onCameraViewStarted(width: Int, height: Int) {
        activity.TAG
        val size = "height:$height,width:$width"
    }

    override fun onCameraViewStopped() {
        activity.TAG
    }
}
