// Stands in for OpenCV's Android camera bridge (org.opencv.android; the camera is a device): the loader.
// The natives come from org.openpnp:opencv (nu.pattern.OpenCV), not from an Android package or the OpenCV Manager.
package org.opencv.android;

import android.content.Context;

public class OpenCVLoader {
    private static boolean loaded;

    private static synchronized void load() {
        if (!loaded) {
            nu.pattern.OpenCV.loadLocally();
            loaded = true;
        }
    }

    /** Loads the natives in process; false when they cannot be loaded. */
    public static boolean initDebug() {
        try {
            load();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Loads the natives (the version is not used) and reports SUCCESS to the callback. */
    public static boolean initAsync(String Version, Context AppContext, LoaderCallbackInterface Callback) {
        load();
        Callback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        return true;
    }
}
