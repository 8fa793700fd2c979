/*
 * Handles OpenCV camera frames for CarDrivingActivity and decides when a frame goes to the
 * activity's runMode. Each frame is turned upright in portrait orientation. On the first frame it
 * also computes the activity's captRect. Clones then go to runMode on the disk IO executor, either
 * when isCapt is set or on every tenth counted frame while isRuning is false. The frame counter
 * and flags live on the activity and are shared with it.
 */
package com.garvorix.max_library.driving

import android.content.res.Configuration
import android.widget.FrameLayout

import com.garvorix.max_library.R
import com.garvorix.max_library.util.AppExecutors
import com.garvorix.max_library.util.BitmapUtils
import com.garvorix.max_library.view.TextJavaCamerView

import org.opencv.android.CameraBridgeViewBase
import org.opencv.core.Core
import org.opencv.core.Mat

class CarDrivingActivityMatCallbackClosure(private val activity: CarDrivingActivity) : CameraBridgeViewBase.CvCameraViewListener2 {

    override fun onCameraViewStarted(width: Int, height: Int) {
        val msg = "height:$height,width:$width"
    }


    override fun onCameraViewStopped() {
    }
    /**
     * The untouched rgba frame is returned for display, and an empty Mat if there is no input.
     */
    override fun onCameraFrame(inputFrame: CameraBridgeViewBase.CvCameraViewFrame?): Mat {
        // The count rises even for null frames, so those count toward the ten-frame trigger too.
        activity.indexNumber += 1
        if (inputFrame != null) {
            val rgbFrame = inputFrame.rgba()
            if (rgbFrame != null) {
                val rgbFrameNew = Mat()
                if (activity.getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_PORTRAIT
                ) {
                    Core.rotate(rgbFrame, rgbFrameNew, Core.ROTATE_90_CLOCKWISE)
                } else rgbFrame.copyTo(rgbFrameNew)
                // This is computed once, from the first usable frame, and kept while captRect
                // stays non-null.
                if (null == activity.captRect) {
                    activity.captRect = BitmapUtils.getCenterPreviewRect(
                        activity.findViewById<TextJavaCamerView>(R.id.cameraview),
                        activity.findViewById<FrameLayout>(R.id.ll_content),
                        rgbFrameNew
                    )
                }
                if (activity.isCapt) {
                    activity.isCapt = false
                    // Each background task gets its own clone because rgbFrameNew is released
                    // below, likely before runMode starts.
                    val mat = rgbFrameNew.clone()
                    AppExecutors.getInstance().diskIO().execute {
                        activity.runMode(mat)
                    }
                }
                // With indexNumber reaching 10 and nothing running, the counter resets to 0 and a
                // frame is sent; a pending capture can send a second frame in the same call.
                if (activity.indexNumber >= 10 && !activity.isRuning) {
                    activity.indexNumber = 0
                    val mat = rgbFrameNew.clone()
                    AppExecutors.getInstance().diskIO().execute {
                        activity.runMode(mat)
                    }
                }
                rgbFrameNew.release()
                return rgbFrame
            }
        }
        return Mat()
    }
}
