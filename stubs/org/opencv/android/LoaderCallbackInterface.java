// Stands in for OpenCV's Android camera bridge (org.opencv.android; the camera is a device): the loader callback.
package org.opencv.android;

/**
 * Only SUCCESS and onManagerConnected here; OpenCV's interface also defines failure codes and
 * onPackageInstall.
 */
public interface LoaderCallbackInterface {
    /** OpenCV is ready to be used. */
    int SUCCESS = 0;

    void onManagerConnected(int status);
}
