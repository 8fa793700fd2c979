// Stands in for OpenCV's Android camera bridge (org.opencv.android; the camera is a device): Mat to Bitmap.
// OpenCV's own Utils needs Android natives; this copies the pixels in Java.
package org.opencv.android;

import android.graphics.Bitmap;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Only matToBitmap here; OpenCV's Utils also has bitmapToMat, a premultiplyAlpha overload and
 * resource loaders.
 */
public class Utils {
    /** Copies a CV_8UC1/3/4 Mat (gray, RGB or RGBA) into an ARGB_8888 Bitmap of the same size. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        if (mat.cols() != bmp.getWidth() || mat.rows() != bmp.getHeight()) {
            throw new CvException("matToBitmap: Mat " + mat.cols() + "x" + mat.rows()
                    + " and Bitmap " + bmp.getWidth() + "x" + bmp.getHeight() + " differ in size");
        }
        Mat rgba = new Mat();
        if (mat.type() == CvType.CV_8UC1) {
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
        } else if (mat.type() == CvType.CV_8UC3) {
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
        } else if (mat.type() == CvType.CV_8UC4) {
            mat.copyTo(rgba);
        } else {
            throw new CvException("matToBitmap: Mat type " + CvType.typeToString(mat.type()) + " is not supported");
        }
        byte[] bytes = new byte[(int) (rgba.total() * 4)];
        rgba.get(0, 0, bytes);
        rgba.release();
        int[] pixels = new int[bytes.length / 4];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (bytes[4 * i + 3] & 0xff) << 24 | (bytes[4 * i] & 0xff) << 16
                    | (bytes[4 * i + 1] & 0xff) << 8 | (bytes[4 * i + 2] & 0xff);
        }
        bmp.setPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
    }
}
