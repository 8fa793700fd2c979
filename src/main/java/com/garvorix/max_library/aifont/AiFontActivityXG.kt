/*
 * Shows an OpenCV camera preview and, when the capture button is tapped, turns one preview frame
 * into a saved JPEG whose path is sent as JSON to the global GarvoRixMax listener before the
 * screen closes. The camera callback only clones the frame; rotation, cropping and saving run on a
 * background executor. The preview starts only after permissions pass and OpenCV loads through
 * mLoaderCallback. The isCapt flag is shared between the UI thread and the camera thread, and
 * cropRect is worked out on the first capture and then reused.
 */
package com.garvorix.max_library.aifont

import android.Manifest
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import com.google.gson.Gson
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseActivity
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.util.AppExecutors
import com.garvorix.max_library.util.BitmapUtils
import com.garvorix.max_library.util.PermissionsUtils
import com.garvorix.max_library.view.dialog.MsgShargooDialog
import kotlinx.android.synthetic.main.activity_ai_font_xg.*
import org.opencv.android.BaseLoaderCallback
import org.opencv.android.CameraBridgeViewBase
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Rect

class AiFontActivityXG : BaseActivity<PAiFontActivityXG>() {

    val TAG = "IdCardActivity"
    /**
     * Written by the background worker in runMode, so it is volatile.
     */
    @Volatile
    var saveImagePath = ""
    /**
     * Set on the first getXY call from the rotated frame, then kept while its height stays
     * positive.
     */
    private lateinit var cropRect: Rect
    var frame_index = 0
    /**
     * Set by a click on the UI thread and read and cleared on the camera frame thread; volatile
     * makes the write visible there.
     */
    @Volatile
    var isCapt = false
    override fun getLayoutId(): Int {
        return R.layout.activity_ai_font_xg
    }

    //相机回调处理
    private val cvCameraViewListener = object : CameraBridgeViewBase.CvCameraViewListener2{
        override fun onCameraViewStarted(width: Int,height: Int) {
            Log.d(TAG,"height:$height,width:$width")
        }

        override fun onCameraViewStopped() {
            Log.d(TAG,"onCameraViewStopped...")
        }

        override fun onCameraFrame(inputFrame: CameraBridgeViewBase.CvCameraViewFrame?): Mat {
            frame_index ++;
            val mRgba = inputFrame?.rgba()?:Mat()
            // The flag is cleared before work starts, so one tap captures exactly one frame.
            if (isCapt){
                isCapt = false
                // mRgba is returned to the view for display, so the worker gets its own copy and
                // releases it after rotating.
                val frame = mRgba.clone()
                AppExecutors.getInstance().networkIO().execute(object :Runnable{
                    override fun run() {
                        val rotateMat = Mat();
                        // Width and height swap, so a 1280x720 frame becomes 720x1280 before
                        // cropping.
                        Core.rotate(frame,rotateMat,Core.ROTATE_90_CLOCKWISE)
                        frame.release()
                        getXY(rotateMat)
                        rotateMat.release()
                    }
                })
            }
            return mRgba
        }
    }

     fun getXY(mat: Mat) {
         // The crop is computed when it is missing or has a non-positive height; otherwise the
         // earlier rectangle is reused.
         if (!::cropRect.isInitialized||cropRect.height <= 0) {
             cropRect = BitmapUtils.getCenterPreviewRect(camera, camera, mat)
         } else if (cropRect.height <= 0) {
            cropRect = BitmapUtils.getCenterPreviewRect(camera, camera, mat)
        }
        runMode(mat)
    }

    override fun newP(): PAiFontActivityXG {
        return PAiFontActivityXG()
    }

    override fun initData(savedInstanceState: Bundle?) {
        camera.setCvCameraViewListener(cvCameraViewListener)

        iv_close.setOnClickListener {
            finish()
        }

        iv_capt.setOnClickListener {
            isCapt = true;
        }

        ll_my_production.setOnClickListener {
            // These buttons send an empty image with a fixed type: 1 here, and 2 to 4 for the
            // three text buttons.
            onSuccerData(Gson().toJson(AiFontBean().apply {
                img = ""
                type = 1
            }))
        }

        tv_1.setOnClickListener {
            onSuccerData(Gson().toJson(AiFontBean("", 2)))
        }

        tv_2.setOnClickListener {
            onSuccerData(Gson().toJson(AiFontBean("", 3)))
        }

        tv_3.setOnClickListener {
            onSuccerData(Gson().toJson(AiFontBean("", 4)))
        }

        initLoadOpenCV()
    }

    private fun initLoadOpenCV() {
        requestPermissionsBase(object :PermissionsUtils.IPermissionsResult{
            override fun passPermissons() {
                // initDebug loads the bundled native libraries; if that fails, initAsync asks the
                // OpenCV Manager and calls mLoaderCallback later. On success the callback is
                // invoked directly.
                if (!OpenCVLoader.initDebug()) {
                    OpenCVLoader.initAsync("3.4.11", applicationContext, mLoaderCallback);
                } else {
                    mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
                }
            }

            // Denying any permission closes the screen.
            override fun forbitPermissons() {
                finish()
            }
        },
            Manifest.permission.CAMERA,
            Manifest
                .permission.WRITE_EXTERNAL_STORAGE,
            Manifest
                .permission
                .READ_EXTERNAL_STORAGE
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        if (camera!=null) {
            camera.disableView()
            camera.releaseCamera()
        }
    }

    private val mLoaderCallback = object : BaseLoaderCallback(this@AiFontActivityXG) {
        override fun onManagerConnected(status: Int) {
            // Only SUCCESS starts the preview; any other status is ignored here.
            when (status) {
                LoaderCallbackInterface.SUCCESS -> {
                    super.onManagerConnected(status)
                    camera.isFocusable = true
                    camera.setCameraPermissionGranted()
                    camera.enableView()

                }
            }
        }
    }

    fun onErrorMsg(errorMsg: String) {
        // Retry reruns the permission request and the OpenCV loading.
        MsgShargooDialog.MsgBuild(this).setCancelable_2(false).setTitle_2("获取数据失败").setYesListener("重试") {
            initLoadOpenCV()
        }.setCancelListener("退出") {
            finish()
        }.show()
    }

    override fun onPause() {
        super.onPause()
    }

    fun runMode(dst: Mat) {
        // The bitmap is sized to the crop so it matches the submatrix passed to matToBitmap.
        var saveBitmap = Bitmap.createBitmap(cropRect.width, cropRect.height, Bitmap.Config.ARGB_8888)
        // This submatrix shares dst's pixel data instead of copying it.
        val sub = Mat(dst, cropRect)
        Utils.matToBitmap(sub, saveBitmap)
        sub.release()

        saveImagePath =  BitmapUtils.saveFile(saveBitmap,"${System.currentTimeMillis()}" + "_car_certifivate.jpg")
        saveBitmap.recycle()
        // Stops the preview before the result is delivered and the activity finishes.
        camera.disableView()
        dst.release()
        onSuccerData(Gson().toJson(AiFontBean().apply {
            img = saveImagePath
            type = 0
        }))
    }

    fun onSuccerData(json: String) {
        // If no listener is set, the result is dropped but the activity still finishes.
        GarvoRixMax.aiFountImgLinstener?.onSuccess(json)

        finish()
    }
}
