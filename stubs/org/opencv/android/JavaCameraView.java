// Stands in for OpenCV's Android camera bridge (org.opencv.android; the camera is a device): the android.hardware.Camera
// view, in the modified form the SDK calls (public mCamera, public releaseCamera, openFlash).
// Under Robolectric the camera is ShadowCamera: a test delivers a frame with
// shadowOf(view.mCamera).invokePreviewCallback(nv21), where nv21 holds width*height*3/2 bytes (NV21, the preview
// format set here) for the preview size of the camera's parameters. When the parameters carry no preview size,
// 640x480 (landscape, as a phone camera delivers it; the SDK rotates it 90 degrees clockwise in portrait) is set.
// The view starts with the torch off (flash mode "off"), as the SDK's flash buttons assume.
// Each frame becomes a new RGBA Mat (COLOR_YUV2RGBA_NV21) handed to the listener; it is not reused or released here,
// because listeners hand it on to worker threads.
package org.opencv.android;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.AttributeSet;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class JavaCameraView extends CameraBridgeViewBase {
    public Camera mCamera;

    public JavaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected synchronized boolean connectCamera() {
        mCamera = Camera.open();
        if (mCamera == null) {
            return false;
        }
        Camera.Parameters params = mCamera.getParameters();
        if (params.getPreviewSize() == null) {
            params.setPreviewSize(640, 480);
        }
        params.setPreviewFormat(ImageFormat.NV21);
        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        mCamera.setParameters(params);
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        mFrameWidth = size.width;
        mFrameHeight = size.height;
        mCamera.setPreviewCallback((data, camera) -> onPreviewFrame(data));
        mCamera.startPreview();
        return true;
    }

    private void onPreviewFrame(byte[] nv21) {
        int w = mFrameWidth;
        int h = mFrameHeight;
        if (nv21.length != w * h * 3 / 2) {
            throw new IllegalArgumentException("NV21 frame of " + w + "x" + h + " needs " + (w * h * 3 / 2)
                    + " bytes, got " + nv21.length);
        }
        Mat yuv = new Mat(h + h / 2, w, CvType.CV_8UC1);
        yuv.put(0, 0, nv21);
        Mat rgba = new Mat();
        Imgproc.cvtColor(yuv, rgba, Imgproc.COLOR_YUV2RGBA_NV21, 4);
        yuv.release();
        deliverAndDrawFrame(() -> rgba);
    }

    @Override
    protected void disconnectCamera() {
        releaseCamera();
    }

    public synchronized void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    /** Switches the torch on or off through the camera's flash mode. */
    public synchronized void openFlash(boolean open) {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters params = mCamera.getParameters();
        params.setFlashMode(open ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        mCamera.setParameters(params);
    }
}
