/*
 * Reacts to the OpenCV loader. When it reports SUCCESS, the activity asks for the camera and
 * storage permissions. If they are granted, the camera view is marked focusable, told the
 * permission is held, and enabled, which starts the frame callbacks. If they are refused, the
 * activity closes.
 */
package com.garvorix.max_library.receipt_multiple

import android.Manifest
import android.content.Context
import com.garvorix.max_library.R
import com.garvorix.max_library.util.PermissionsUtils
import com.garvorix.max_library.view.TextJavaCamerView
import org.opencv.android.BaseLoaderCallback
import org.opencv.android.LoaderCallbackInterface

class ReceiptSacnMultipleActivityMLoaderCallbackClosure constructor(
    activity: ReceiptSacnMultipleActivity,
    paramContext: Context
) :
    BaseLoaderCallback(paramContext) {
    private val activity: ReceiptSacnMultipleActivity
    override fun onManagerConnected(status: Int) {
        when (status) {
            LoaderCallbackInterface.SUCCESS -> {
                // The three permissions are asked for together, and the result arrives through one
                // of the two callbacks below.
                activity.requestPermissionsBase(
                    object : PermissionsUtils.IPermissionsResult {
                        override fun passPermissons() {
                            activity.TAG
                            // The same view is looked up three times; the permission flag is set
                            // before enableView so the view starts with the camera allowed.
                            activity.findViewById<TextJavaCamerView>(R.id.cameraview)
                                .isFocusable = true
                            activity.findViewById<TextJavaCamerView>(R.id.cameraview)
                                .setCameraPermissionGranted()
                            activity.findViewById<TextJavaCamerView>(R.id.cameraview)
                                .enableView()
                        }

                        override fun forbitPermissons() {
                            // Any refusal ends the activity, since the scan cannot run without
                            // these permissions.
                            activity.finish()
                        }
                    },
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            }
        }
        // The base class still gets every status, including those this when does not handle.
        super.onManagerConnected(status)
    }

    init {
        this.activity = activity
    }
}
