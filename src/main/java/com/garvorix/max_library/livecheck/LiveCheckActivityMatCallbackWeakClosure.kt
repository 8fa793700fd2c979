/*
 * Turns camera preview frames into display output and samples some of them for liveness checks.
 * Each frame is mirrored or copied into a reused Mat that is returned for display. The activity's
 * frame counter, its modeIsDone, isChackFace and isChackMouth flags and the countdown view decide
 * when a rotated, mirrored copy goes to requestMatResult on the disk IO executor.
 */
package com.garvorix.max_library.livecheck

import com.garvorix.max_library.R
import com.garvorix.max_library.util.AppExecutors

import org.opencv.android.CameraBridgeViewBase
import org.opencv.core.Core
import org.opencv.core.Mat

import android.content.res.Configuration
import android.view.View
import android.widget.TextView

class LiveCheckActivityMatCallbackWeakClosure(private val liveCheckActivity: LiveCheckActivity) :
        CameraBridgeViewBase.CvCameraViewListener2 {

    /** 每帧复用的预览图 */
    private val rgb by lazy { Mat() }

    /**
     * A null frame or a null rgba yields a fresh empty Mat.
     */
    override fun onCameraFrame(inputFrame: CameraBridgeViewBase.CvCameraViewFrame?): Mat {
        inputFrame?.let { it ->
            it.rgba()?.apply {
                if (liveCheckActivity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // 竖屏时水平翻转
                    Core.flip(this, rgb, 1)
                } else {
                    this.copyTo(rgb)
                }
                // 周期轮询
                liveCheckActivity.frame_index++
                if (liveCheckActivity.frame_index >= 4 &&
                        liveCheckActivity.modeIsDone &&
                        !liveCheckActivity.isChackFace &&
                        !liveCheckActivity.isChackMouth) {
                    val countTv = liveCheckActivity.findViewById<TextView>(R.id.tv_countdown)
                    // While the countdown is visible the counter is not reset, so it keeps
                    // climbing and sampling resumes on the first frame after the countdown hides.
                    if (countTv.visibility == View.GONE) {
                        // Setting isChackFace blocks further dispatch until something clears it.
                        liveCheckActivity.isChackFace = true
                        liveCheckActivity.isCapture = false
                        val toCapture = Mat()
                        // 源头旋转
                        Core.rotate(this, toCapture, Core.ROTATE_90_COUNTERCLOCKWISE)
                        // 水平镜像
                        Core.flip(toCapture, toCapture, 1)
                        AppExecutors.getInstance().diskIO().execute {

                            liveCheckActivity.requestMatResult(toCapture)
                            // Released on the worker only after requestMatResult returns, because
                            // the copy must outlive this frame.
                            toCapture.release()
                        }

                        // 重置为 0
                        liveCheckActivity.frame_index = 0
                    }
                }
                this.release()
                return rgb
            }

        }
        return Mat()
    }

    override fun onCameraViewStarted(width: Int, height: Int) {
    }

    override fun onCameraViewStopped() {
    }
}
