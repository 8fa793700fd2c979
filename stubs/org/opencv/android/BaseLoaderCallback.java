// Stands in for OpenCV's Android camera bridge (org.opencv.android; the camera is a device): the base loader callback.
package org.opencv.android;

import android.content.Context;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    public BaseLoaderCallback(Context AppContext) {
    }

    /** On SUCCESS there is nothing left to do here; subclasses start their camera views. */
    @Override
    public void onManagerConnected(int status) {
    }
}
