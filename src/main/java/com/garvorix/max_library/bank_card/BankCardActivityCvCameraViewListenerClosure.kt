/*
 * Handles frames from an OpenCV camera view for BankCardActivity: it counts each frame and, once
 * the activity sets isCapt, sends one copy of that frame to the networkIO executor, returning the
 * frame (or an empty Mat when none arrives) for display.
 */
package com.garvorix.max_library.bank_card

import com.garvorix.max_library.util.AppExecutors
import java.util.concurrent.atomic.AtomicReference
import org.opencv.android.CameraBridgeViewBase
import org.opencv.core.Mat

class BankCardActivityCvCameraViewListenerClosure(val activity: BankCardActivity)
    : CameraBridgeViewBase.CvCameraViewListener2{
    override fun onCameraFrame(frame: CameraBridgeViewBase.CvCameraViewFrame?): Mat? {
        activity.frame_index++
        val mRgba = AtomicReference<Mat?>(frame?.rgba() ?: Mat())
        // Clearing isCapt first makes one request yield one background task.
        if (activity.isCapt){
            activity.isCapt = false
            AppExecutors.getInstance().networkIO().execute(BankCardActivityCvCameraViewListenerOnCameraFrameClosure1x1(this, AtomicReference<Mat?>(mRgba.get()!!.clone())))
        }
        return mRgba.get()
    }

    override fun onCameraViewStarted(width: Int, height: Int) {
        val TAG=activity.TAG
        val message = "height:$height,width:$width"
    }

    override fun onCameraViewStopped() {
        val TAG=activity.TAG
    }

}
