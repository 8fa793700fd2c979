// Stands in for OpenCV's Android camera bridge (org.opencv.android; the camera is a device): the camera view base.
// Only the members the SDK calls. Frames are delivered on the thread that delivers the camera's preview frame
// (JavaCameraView), handed to the listener, and the Mat the listener returns is shown by onDraw, scaled to the view;
// subclasses draw over it after super.onDraw.
package org.opencv.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceView;
import org.opencv.core.Mat;

public abstract class CameraBridgeViewBase extends SurfaceView {

    public interface CvCameraViewListener2 {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        /** Returns the Mat to show for this frame. */
        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    public interface CvCameraViewFrame {
        /** The frame as CV_8UC4 RGBA. */
        Mat rgba();
    }

    protected int mFrameWidth;
    protected int mFrameHeight;
    private CvCameraViewListener2 mListener;
    private boolean mEnabled;
    private boolean mCameraPermissionGranted;
    private boolean mStarted;
    private Bitmap mCacheBitmap;

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        mListener = listener;
    }

    public void setCameraPermissionGranted() {
        mCameraPermissionGranted = true;
        checkCurrentState();
    }

    public void enableView() {
        mEnabled = true;
        checkCurrentState();
    }

    public void disableView() {
        mEnabled = false;
        checkCurrentState();
    }

    /** The camera runs while the view is enabled and the camera permission was granted. */
    private synchronized void checkCurrentState() {
        if (mEnabled && mCameraPermissionGranted && !mStarted) {
            mStarted = connectCamera();
            if (mStarted && mListener != null) {
                mListener.onCameraViewStarted(mFrameWidth, mFrameHeight);
            }
        } else if (!mEnabled && mStarted) {
            mStarted = false;
            disconnectCamera();
            if (mListener != null) {
                mListener.onCameraViewStopped();
            }
        }
    }

    /** Opens the camera, sets mFrameWidth/mFrameHeight and starts the preview; false when it cannot. */
    protected abstract boolean connectCamera();

    protected abstract void disconnectCamera();

    /** Hands the frame to the listener and shows what it returns. */
    protected void deliverAndDrawFrame(CvCameraViewFrame frame) {
        Mat modified = mListener != null ? mListener.onCameraFrame(frame) : frame.rgba();
        if (modified == null || modified.empty()) {
            return;
        }
        synchronized (this) {
            if (mCacheBitmap == null || mCacheBitmap.getWidth() != modified.cols()
                    || mCacheBitmap.getHeight() != modified.rows()) {
                mCacheBitmap = Bitmap.createBitmap(modified.cols(), modified.rows(), Bitmap.Config.ARGB_8888);
            }
            Utils.matToBitmap(modified, mCacheBitmap);
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (this) {
            if (mCacheBitmap != null) {
                canvas.drawBitmap(mCacheBitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
            }
        }
    }
}
