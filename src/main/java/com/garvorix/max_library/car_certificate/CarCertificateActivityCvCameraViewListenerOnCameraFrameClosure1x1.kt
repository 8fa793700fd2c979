/*
 * Takes the latest frame, rotates it 90° clockwise into a new Mat, and hands it to the activity's
 * getXY.
 */
package com.garvorix.max_library.car_certificate

import java.util.concurrent.atomic.AtomicReference
import org.opencv.core.Core
import org.opencv.core.Mat

public class CarCertificateActivityCvCameraViewListenerOnCameraFrameClosure1x1(
    private val listener: CarCertificateActivityCvCameraViewListenerClosure,
    private val mRgba: AtomicReference<Mat?>
) :
    Runnable {
    override fun run() {
        val dst = Mat()
        // The !! throws if no frame is stored; a 1280x720 frame comes out as 720x1280 after
        // rotation.
        val frameCopy = mRgba.get()!!
        Core.rotate(frameCopy, dst, Core.ROTATE_90_CLOCKWISE)
        frameCopy.release()
        listener.activity.getXY(dst)
        dst.release()
    }


}
