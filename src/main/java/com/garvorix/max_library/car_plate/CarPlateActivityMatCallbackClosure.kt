/*
 * Handles each OpenCV camera frame by making an upright copy, rotated 90° clockwise in portrait,
 * and handing that copy to the activity on the disk IO executor. The copy goes either to a pending
 * capture or, every tenth frame while modeIsDone is true, to runMode. The unrotated rgba frame is
 * what goes back to the preview.
 */
package com.garvorix.max_library.car_plate

import android.content.res.Configuration
import com.garvorix.max_library.util.AppExecutors
import org.opencv.android.CameraBridgeViewBase
import org.opencv.core.Core
import org.opencv.core.Mat

class CarPlateActivityMatCallbackClosure(private val activity: CarPlateActivity) : CameraBridgeViewBase.CvCameraViewListener2 {
    override fun onCameraViewStarted(width: Int, height: Int) {
    }

    override fun onCameraViewStopped() {
    }

    override fun onCameraFrame(inputFrame: CameraBridgeViewBase.CvCameraViewFrame?): Mat {
        if (inputFrame != null) {
            val mRgba = inputFrame.rgba() ?: return Mat()
            val temp = Mat()
            val orientation = activity.resources.configuration.orientation
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                Core.rotate(mRgba, temp, Core.ROTATE_90_CLOCKWISE)
            } else mRgba.copyTo(temp)

            // A pending capture takes priority over inference and does not advance frame_index;
            // the flag is cleared first so the next frame does not capture again.
            if (activity.downCapture) {
                activity.downCapture = false
                AppExecutors.getInstance().diskIO().execute {
                    activity.imgJumpNext(temp)
                    // The background task releases temp after use because it runs after this
                    // method returns; frames that are not queued release it immediately.
                    temp.release()
                }
                return mRgba
            }

            // Frames 1 to 9 are discarded; at frame 10, if modeIsDone is true, one frame is queued
            // and the counter resets to 0, otherwise the counter keeps rising and the first frame
            // after modeIsDone turns true is queued.
            activity.frame_index++
            if (activity.frame_index >= 10 && activity.modeIsDone) {
                AppExecutors.getInstance().diskIO().execute {
                    activity.runMode(temp)
                    temp.release()
                }
                activity.frame_index = 0
            } else temp.release()

            return mRgba
        } else return Mat()
    }
}
