/*
 * Shows an OpenCV camera preview for photographing a car certificate and turns one frame into a
 * saved JPEG that the presenter sends for recognition. initLoadOpenCV asks for camera and storage
 * permissions, then loads OpenCV; both load paths end in mLoaderCallback, which enables the
 * preview. Frames reach getXY through the listener closure; getXY fixes the crop rectangle and
 * runMode crops, saves, stops the preview and passes the file path to p.getCardData. The presenter
 * replies through onSuccerData or onErrorMsg, and a retry reruns initLoadOpenCV. modelHaveDone
 * loads a TensorFlow session on a background executor, and onDestroy closes it.
 */
package com.garvorix.max_library.car_certificate

import android.graphics.Bitmap
import android.hardware.Camera
import android.os.Bundle
import android.util.TypedValue
import com.shargoodata.tf.TensorflowUtils
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseActivity
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.util.AppExecutors
import com.garvorix.max_library.util.BitmapUtils
import com.garvorix.max_library.util.LogUtil
import com.garvorix.max_library.util.PermissionsUtils
import com.garvorix.max_library.view.dialog.MsgShargooDialog
import kotlinx.android.synthetic.main.activity_car_certificate.*
import org.opencv.android.BaseLoaderCallback
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.Rect

class CarCertificateActivity : BaseActivity<PCarCertificateActivity>() {


    val TAG = "IdCardActivity"
    /**
     * Crop rectangle in rotated-frame coordinates, set in getXY; runMode reads its width and
     * height, so getXY must set it first.
     */
    internal lateinit var saveidcard: Rect
    /**
     * applyDimension multiplies by the screen density and the result is truncated, e.g. 10dp at
     * density 2.0 gives 20px.
     */
    private fun getdp2px(dpValue: Float): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dpValue,
            resources.displayMetrics
        ).toInt()
    }

    /**
     * Created lazily on the background thread in modelHaveDone; onDestroy closes it only if it was
     * created.
     */
    lateinit var tensorflowUtils: TensorflowUtils

    private fun initLoadOpenCV() {
        requestPermissionsBase(
            object : PermissionsUtils.IPermissionsResult {
                override fun forbitPermissons() {
                    finish()
                }

                override fun passPermissons() {
                    // initDebug loads the bundled native libraries; if that fails, initAsync asks
                    // the OpenCV Manager for version 3.4.11 and reports later, otherwise SUCCESS
                    // is sent straight to the callback, so both paths end the same way.
                    if (!OpenCVLoader.initDebug()) {
                        OpenCVLoader.initAsync(
                            "3.4.11", applicationContext,
                            mLoaderCallback
                        )
                    } else {
                        mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS)
                    }
                }
            },
            "android.permission.CAMERA",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"
        )
    }

    private val mLoaderCallback: BaseLoaderCallback = object : BaseLoaderCallback(this) {
        override fun onManagerConnected(status: Int) {
            when (status) {
                // Only SUCCESS enables the preview; any other status leaves the camera view off.
                LoaderCallbackInterface.SUCCESS -> {
                    super.onManagerConnected(status)
                    camera.setFocusable(true)
                    camera.setCameraPermissionGranted()
                    camera.enableView()
                }
            }
        }
    }

    /**
     * Set once a model load attempt ends, whatever loadResult says.
     */
    var modeIsDone: Boolean = false

    public override fun getLayoutId(): Int = R.layout.activity_car_certificate

    var frame_index = 0

    override fun initData(savedInstanceState: Bundle?) {
        // The listener is attached before OpenCV loading starts, so it is already in place when
        // enableView runs.
        camera.setCvCameraViewListener(cvCameraViewListener)
        iv_close.setOnClickListener {
            finish()
        }
        iv_capt.setOnClickListener {
            // Only raises the @Volatile flag; no frame is captured in this handler.
            isCapt = true
        }
        tv_capt.setOnClickListener {
            isCapt = true
        }
        iv_flash.setOnClickListener {
            openFlash()
        }
        tv_flash.setOnClickListener {
            openFlash()
        }
        initLoadOpenCV()

    }

    @Volatile
    public var saveImagePath = ""

    // The crop rectangle is computed once and recomputed only while it is empty
    fun getXY(mat: Mat) {
        if (!::saveidcard.isInitialized) {
            this.saveidcard = BitmapUtils.getCenterPreviewRect(camera, camera, mat);
        } else {
            if (saveidcard.height <= 0) {
                this.saveidcard = BitmapUtils.getCenterPreviewRect(camera, camera, mat);
            }
        }
        // runMode runs on every call, so each getXY call crops and saves a frame.
        runMode(mat)

    }


    fun modelHaveDone(path: String?, code: String) {
        // A null or empty path loads nothing and leaves modeIsDone false.
        path?.let {
            if (it.isNotEmpty()) {
                AppExecutors.getInstance().networkIO().execute {
                    LogUtil.d(TAG, "回调了加载模型子线程")
                    LogUtil.i(
                        TAG,
                        "开始加载身份证模型～"
                    )
                    val startloadTime = System.currentTimeMillis()
                    if (!::tensorflowUtils.isInitialized) {
                        tensorflowUtils = TensorflowUtils()
                    }
                    val loadResult = tensorflowUtils.openSession(path)
                    val endloadTime = System.currentTimeMillis()
                    LogUtil.i(
                        TAG,
                        "加载模型结束～" + loadResult + ",耗时" + (endloadTime - startloadTime) / 1000 + "s" + code
                    )
                    modeIsDone = true
                }
                // Runs right away on the calling thread, usually before the executor has finished
                // loading.
                LogUtil.d(TAG, "回调了加载模型$path")
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (null != camera) {
            camera.disableView()
            camera.releaseCamera()
        }
        if (::tensorflowUtils.isInitialized) {
            val result = tensorflowUtils.closeSession()
            LogUtil.d(TAG, "释放模型资源" + result)
        }

    }

    @Volatile
    var isCapt = false

    override fun onPause() {
        super.onPause()
        // Only the icon and text colour go back to the off state; the flash itself is not switched
        // here.
        iv_flash.setImageResource(R.mipmap.shargoo_close_flash)
        tv_flash.setTextColor(resources.getColor(R.color.garvorix_white))
    }


    fun openFlash() {
        if (camera.mCamera != null) {
            val mParameters: Camera.Parameters = camera.mCamera.getParameters();
            // FLASH_MODE_OFF turns the flash on and colours the label blue; any other mode turns
            // it off and colours it white. With no camera the off state is forced.
            if (mParameters.flashMode == Camera.Parameters.FLASH_MODE_OFF) {
                camera.openFlash(true);
                iv_flash.setImageResource(R.mipmap.shargoo_open_flash)
                tv_flash.setTextColor(resources.getColor(R.color.garvorix_title_blue))
            } else {
                camera.openFlash(false);
                iv_flash.setImageResource(R.mipmap.shargoo_close_flash)
                tv_flash.setTextColor(resources.getColor(R.color.garvorix_white))
            }
        } else {
            camera.openFlash(false);
            iv_flash.setImageResource(R.mipmap.shargoo_close_flash)
            tv_flash.setTextColor(resources.getColor(R.color.garvorix_white))
        }
    }

    fun runMode(dst: Mat) {
        val certificateBitmap = Bitmap.createBitmap(
            saveidcard.width,
            saveidcard.height,
            Bitmap.Config.ARGB_8888
        )
        // A submatrix view of dst limited to saveidcard; the rectangle must fit inside dst, and
        // the bitmap above must match its size for matToBitmap, e.g. 600x400 gives a 960,000-byte
        // ARGB_8888 bitmap.
        val certificateMat = Mat(dst, saveidcard)
        Utils.matToBitmap(certificateMat, certificateBitmap)
        certificateMat.release()
        // The file name is the epoch milliseconds plus a fixed suffix.
        saveImagePath = BitmapUtils.saveFile(certificateBitmap, System.currentTimeMillis().toString() + "_car_certifivate" + ".jpg")
        // Stops further frames before the upload; onErrorMsg's retry restarts the view through
        // initLoadOpenCV.
        camera.disableView()
        p.getCardData(saveImagePath)
        dst.release()
    }

    public fun onSuccerData(json: String) {
        // The JSON goes to the global listener only if one is set; the activity closes either way.
        GarvoRixMax.carCertificateLinstener?.onSuccess(json);
        finish()
    }

    public fun onErrorMsg(errorMsg: String) {
        // The dialog cannot be dismissed by back press, so the user must choose retry or exit.
        MsgShargooDialog.MsgBuild(this)
            .setCancelable_2(false)
            .setTitle_2("获取数据失败")
            .setYesListener(
                "重试"
            ) {
                initLoadOpenCV()
            }
            .setCancelListener("退出") {
                finish()
            }
            .show()
    }


    override fun newP(): PCarCertificateActivity {
        return PCarCertificateActivity()
    }

    /**
     * Built during construction with a reference to this activity, so it exists before initData
     * attaches it.
     */
    private val cvCameraViewListener = CarCertificateActivityCvCameraViewListenerClosure(this)


}
