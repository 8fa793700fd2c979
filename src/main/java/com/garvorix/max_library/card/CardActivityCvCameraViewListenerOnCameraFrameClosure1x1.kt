/*
 * Runs off the frame callback: it rotates the shared frame 90° clockwise into a new Mat, releases
 * the source, and passes the rotated copy to getXY before releasing it.
 */
package com.garvorix.max_library.card

import java.util.concurrent.atomic.AtomicReference
import org.opencv.core.Core
import org.opencv.core.Mat

class CardActivityCvCameraViewListenerOnCameraFrameClosure1x1(
    val listener: CardActivityCvCameraViewListenerClosure, val mRgba: AtomicReference<Mat?>
) : Runnable {
    override fun run() {
        val mat = Mat()
        Core.rotate(mRgba.get()!!, mat, Core.ROTATE_90_CLOCKWISE)
        mRgba.get()!!.release()
        listener.activity.getXY(mat)
        mat.release()
    }
}
