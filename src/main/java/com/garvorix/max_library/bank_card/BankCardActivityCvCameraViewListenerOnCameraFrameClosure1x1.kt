/*
 * Rotates the shared camera frame 90° clockwise and releases the original. It passes the upright
 * copy to getXY, then frees it; the reference must hold a frame when this runs.
 */
package com.garvorix.max_library.bank_card

import java.util.concurrent.atomic.AtomicReference

import org.opencv.core.Core
import org.opencv.core.Mat

class BankCardActivityCvCameraViewListenerOnCameraFrameClosure1x1(val listener: BankCardActivityCvCameraViewListenerClosure, val mRgba: AtomicReference<Mat?>
) : Runnable {
    override fun run() {
        var rotated = Mat()
        val mat=mRgba.get()!!
        Core.rotate(mat, rotated, Core.ROTATE_90_CLOCKWISE)
        mat.release()
        listener.activity.getXY(rotated)

        rotated.release()
    }

}
