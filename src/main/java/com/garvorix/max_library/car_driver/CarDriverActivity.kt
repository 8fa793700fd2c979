/*
 * Drives a camera screen that takes one still of a document side from OpenCV preview frames and
 * hands it to the presenter `p`. On start it asks for camera and storage permissions, then loads
 * OpenCV, and `mLoaderCallback` switches on `cameraview`. After that, every frame passes through
 * `matCallback`. A tap on either capture button sets `isCapt` and `licenceSide`. The next frame is
 * then cloned and sent to `runMode` on the disk-IO executor, which crops, saves, encodes and stops
 * the preview. The presenter answers through `onSuccerData` or `onErrorMsg`, and the error dialog
 * can restart the whole load sequence.
 */
package com.garvorix.max_library.car_driver

import android.Manifest
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Bundle
import android.view.animation.Animation
import com.shargoodata.tf.TensorflowUtils
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseActivity
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.util.AnimationUtils
import com.garvorix.max_library.util.AppExecutors
import com.garvorix.max_library.util.BitmapUtils
import com.garvorix.max_library.util.DialogUtils
import com.garvorix.max_library.util.LogUtil
import com.garvorix.max_library.util.PermissionsUtils
import com.garvorix.max_library.view.dialog.FullExampleDialog
import kotlinx.android.synthetic.main.activity_driver.*
import org.opencv.android.BaseLoaderCallback
import org.opencv.android.CameraBridgeViewBase
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Rect
import java.io.File

class CarDriverActivity : BaseActivity<PCarDriverActivity>() {
    val TAG = "DrivingActivity"
    /**
     * The camera view is enabled only on `SUCCESS`. Any other status just goes on to the base
     * class.
     */
    private var mLoaderCallback = object : BaseLoaderCallback(this) {
        override fun onManagerConnected(status: Int) {
            when (status) {
                LoaderCallbackInterface.SUCCESS -> {
                    cameraview.isFocusable = true
                    cameraview.setCameraPermissionGranted()
                    cameraview.enableView()
                }
                else -> {
                }
            }
            super.onManagerConnected(status)
        }
    }
    val matCallback: CameraBridgeViewBase.CvCameraViewListener2 =
        object : CameraBridgeViewBase.CvCameraViewListener2 {
            override fun onCameraViewStopped() {
            }

            override fun onCameraViewStarted(width: Int, height: Int) {
            }

            // The frame shown on screen is always the unrotated `src`. The rotated copy `mat` is
            // used only to work out the crop rectangle and to take the capture, and it is released
            // before returning. A null frame yields an empty `Mat`.
            override fun onCameraFrame(inputFrame: CameraBridgeViewBase.CvCameraViewFrame?): Mat {
                indexNumber++
                val src: Mat? = inputFrame?.rgba()
                if (src != null) {
                    // 竖屏后显示摄像头是倒向的需要处理
                    val mat = Mat()
                    if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        Core.rotate(src, mat, Core.ROTATE_90_CLOCKWISE)
                    } else src.copyTo(mat)
                    // The rectangle is computed once, from the first non-null frame, and is reused
                    // for every later capture.
                    if(captRect==null){
                        captRect = BitmapUtils.getCenterPreviewRect(cameraview,ll_content,mat)
                    }
                    // The flag is cleared before dispatch, so one tap captures exactly one frame.
                    if (isCapt) {
                        isCapt = false
                        // A clone is needed because `mat` is released just below while the
                        // background task still uses it. `runMode` releases the clone in its
                        // `finally` block.
                        val copy = mat.clone()
                        AppExecutors.getInstance().diskIO().execute { runMode(copy) }
                    }
                    mat.release()
                    return src
                } else {
                    return Mat()
                }
            }

        }


    private fun initLoadOpenCV() {
        requestPermissionsBase(object : PermissionsUtils.IPermissionsResult {
            override fun passPermissons() {
                // `initDebug` succeeds when the bundled library loads. Otherwise the library is
                // loaded asynchronously for version 3.4.11. Either path ends in
                // `onManagerConnected`.
                if (!OpenCVLoader.initDebug()) {
                    OpenCVLoader.initAsync("3.4.11", applicationContext, mLoaderCallback);
                } else {
                    mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS)
                }
            }

            // If the permission is refused, the screen closes.
            override fun forbitPermissons() {
                finish()
            }
        }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.CAMERA)
    }

    var captRect: Rect? = null
    var indexNumber = 0

    var isCapt: Boolean = false
    /**
     * The value is -1 until a button is pressed. After that it is 0 for `btn_capt` and 1 for
     * `btn_capt_back`, and it is sent as its string form.
     */
    var licenceSide = -1
    var startScanAnimation: Animation? = null

    override fun getLayoutId(): Int = R.layout.activity_driver
    override fun initData(savedInstanceState: Bundle?) {
        initLoadOpenCV()
        startScanAnimation = AnimationUtils.startScanAnimation(iv_scan_line,4000)

        btn_capt.setOnClickListener {
            isCapt = true
            licenceSide = 0
        }
        btn_capt_back.setOnClickListener {
            isCapt = true
            licenceSide = 1
        }
        iv_close.setOnClickListener { finish() }
        tv_example.setOnClickListener { FullExampleDialog(context).setImg(R.drawable.garvorix_car_driving_ex).show() }
        cameraview.setCvCameraViewListener(matCallback)
    }

    lateinit var tensorflowUtils: TensorflowUtils
    /**
     * This opens the model session on the disk-IO thread and only logs the result. Nothing here
     * closes it.
     */
    fun modelHaveDone() {
        AppExecutors.getInstance().diskIO().execute {
            if (!::tensorflowUtils.isInitialized) {
                tensorflowUtils = TensorflowUtils()
            }
            val pbPath =
                externalCacheDir?.absolutePath + File.separator + "vehicle_detect.pb"
            val openResult = tensorflowUtils.openSession(pbPath)
            LogUtil.d("行驶证模型文件", "初始化结果为: $openResult  地址:$pbPath")
        }
    }

    /**
     * The flag is written from the executor thread, so it is marked volatile so other threads see
     * the current value.
     */
    @Volatile
    var isRuning = false
    /**
     * Each call opens the session from the external cache file. The `finally` block closes it,
     * resets the flag and frees the cloned frame even if cropping or saving throws.
     */
    private fun runMode(mat: Mat) {
        try {
            isRuning = true
            if (!::tensorflowUtils.isInitialized) {
                tensorflowUtils = TensorflowUtils()
            }
            val pbPath =
                externalCacheDir?.absolutePath + File.separator + "vehicle_detect.pb"
            val openResult = tensorflowUtils.openSession(pbPath)
            LogUtil.d(TAG, "第一个模型(驾驶证检测)加载结果为:$openResult")

            // This is a submatrix view of the rotated frame. `captRect` must lie inside it, and
            // that holds because the rectangle was computed from a frame of the same orientation.
            val mat2 = Mat(mat,captRect)

            val bitmap = Bitmap.createBitmap(mat2.width(), mat2.height(), Bitmap.Config.ARGB_8888)
            org.opencv.android.Utils.matToBitmap(mat2, bitmap)
            mat2.release()
            val path = BitmapUtils.saveFile(bitmap, "${System.currentTimeMillis()}.jpg")
            val b64 = BitmapUtils.bitmapToBase64(bitmap)
            // Stopping the preview means no more frames arrive while the presenter works. A retry
            // through `onErrorMsg` turns it back on.
            cameraview.disableView()
            p.getDriverCar(path, b64, licenceSide.toString())
        } finally {
            tensorflowUtils.closeSession()
            isRuning = false
            mat.release()
        }
    }


    override fun newP(): PCarDriverActivity = PCarDriverActivity()

    /**
     * The camera and the scan-line animation are stopped here, because neither one is tied to the
     * activity lifecycle.
     */
    override fun onDestroy() {
        super.onDestroy()
        cameraview?.disableView()
        startScanAnimation?.cancel()
        LogUtil.e(TAG,"页面销毁")
    }

    /**
     * The JSON is forwarded to the global `carDriver` listener, if one is set, and the screen
     * closes.
     */
    fun onSuccerData(jsonData: String) {
        GarvoRixMax.carDriver?.onSuccess(jsonData)
        finish();
    }

    fun onErrorMsg(errorString: String) {
        DialogUtils.showTokenInvalid(
            context,
            "错误",
            errorString,
            object : DialogUtils.OnClickListener {
                override fun onLeftClick() {
                    finish()
                }

                // Retry calls `initLoadOpenCV` again, which re-enables the camera view that
                // `runMode` disabled.
                override fun onGightClick() {
                    initLoadOpenCV()
                }

                override fun onClose() {
                    finish()
                }

            })
    }
}
