/*
 * Receives each camera preview frame, counts it on the activity and returns it for display. When
 * the activity's isCapt flag is set, it clears the flag and hands a clone of that frame to a task
 * on the networkIO executor.
 */
package com.garvorix.max_library.car_certificate

import com.garvorix.max_library.util.AppExecutors
import org.opencv.android.CameraBridgeViewBase
import org.opencv.core.Mat
import java.util.concurrent.atomic.AtomicReference

class CarCertificateActivityCvCameraViewListenerClosure(val activity: CarCertificateActivity) : CameraBridgeViewBase.CvCameraViewListener2 {

    override fun onCameraViewStarted(width: Int, height: Int) {
        val message = "height:" + height + ",width:" + width
    }

    override fun onCameraViewStopped() {
    }

    override fun onCameraFrame(inputFrame: CameraBridgeViewBase.CvCameraViewFrame?): Mat {
        activity.frame_index++
        // The camera's frame; the capture task started below gets a copy of it
        val sourcePicture = AtomicReference<Mat?>(inputFrame?.rgba() ?: Mat())
        if (activity.isCapt) {
            // Clearing the flag before dispatching means one request yields one capture task.
            activity.isCapt = false
            AppExecutors.getInstance().networkIO().execute(CarCertificateActivityCvCameraViewListenerOnCameraFrameClosure1x1(this, AtomicReference(sourcePicture.get()!!.clone())))
        }
        return sourcePicture.get() as Mat
    }

}
