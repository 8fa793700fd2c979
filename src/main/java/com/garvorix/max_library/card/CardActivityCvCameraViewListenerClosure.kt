/*
 * Feeds camera preview frames back unchanged while counting them in CardActivity, and hands one
 * copy of a frame to a background executor whenever the activity's isCapt flag is set.
 */
package com.garvorix.max_library.card

import com.garvorix.max_library.util.AppExecutors
import java.util.concurrent.atomic.AtomicReference
import org.opencv.android.CameraBridgeViewBase
import org.opencv.core.Mat

class CardActivityCvCameraViewListenerClosure(val activity: CardActivity) : CameraBridgeViewBase.CvCameraViewListener2 {
    override fun onCameraViewStarted(width: Int, height: Int) {
        activity.TAG
        val message = "height:$height,width:$width"
    }

    override fun onCameraViewStopped() {
        activity.TAG
    }

    override fun onCameraFrame(inputFrame: CameraBridgeViewBase.CvCameraViewFrame?): Mat {
        activity.frame_index = activity.frame_index + 1
        val frame = AtomicReference<Mat?>()
        // A null input frame yields an empty Mat, so the method still returns a non-null Mat.
        frame.set(inputFrame?.rgba() ?: Mat())


        // isCapt is cleared before dispatch, so one request yields one capture; the clone keeps
        // the worker's Mat separate from the one returned for display.
        if (activity.isCapt) {
            activity.isCapt = false
            AppExecutors.getInstance().networkIO()
                .execute(CardActivityCvCameraViewListenerOnCameraFrameClosure1x1(this, AtomicReference<Mat?>(frame.get()!!.clone())))
        }

        return frame.get()!!
    }
}
