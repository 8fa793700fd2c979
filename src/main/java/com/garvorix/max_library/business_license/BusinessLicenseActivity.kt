/*
 * Captures a business-license photo from an OpenCV camera preview and hands the saved image to the
 * presenter. initData wires the buttons and starts permission and OpenCV loading, whose success
 * callback enables the camera view. getXY fixes a crop rectangle once, and runMode saves that
 * region as a JPEG, stops the preview and passes the path to p.getCardData. Results come back
 * through onSuccerData or onErrorMsg. modelHaveDone opens a TensorFlow session on a background
 * thread, and modeIsDone, guarded by synchronized(this), decides whether that thread or onDestroy
 * closes it.
 */
package com.garvorix.max_library.business_license

import android.Manifest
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

import kotlinx.android.synthetic.main.activity_business_license.*

import org.opencv.android.BaseLoaderCallback
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.Rect

class BusinessLicenseActivity : BaseActivity<PBusinessLicenseActivity>() {

    val TAG = "IdCardActivity"
    lateinit var tensorflowUtils: TensorflowUtils

    /**
     * Multiplies dp by the screen density and truncates, so at density 3.0 a value of 10.5 gives
     * 31.5, returned as 31.
     */
    private fun getdp2px(dpValue: Float): Int {
        return (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, resources.displayMetrics)).toInt()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_business_license
    }

    override fun initData(savedInstanceState: Bundle?) {
        camera.setCvCameraViewListener(cvCameraViewListener)

        iv_close.setOnClickListener { finish() }
        // The capture buttons only raise this flag; they take no picture themselves.
        iv_capt.setOnClickListener { isCapt = true }
        tv_capt.setOnClickListener { isCapt = true }

        iv_flash.setOnClickListener { openFlash() }
        tv_flash.setOnClickListener { openFlash() }


        // The same loading path also serves as the retry action of the error dialog.
        initLoadOpenCV()
    }

    override fun newP(): PBusinessLicenseActivity {
        return PBusinessLicenseActivity()
    }

    /**
     * Shows a dialog that cannot be cancelled: retry reruns the permission and OpenCV setup, and
     * exit closes the screen.
     */
    fun onErrorMsg(errorMsg:String){
        MsgShargooDialog.MsgBuild(this)
                .setCancelable_2(false)
                .setTitle_2("获取数据失败")
                .setYesListener("重试") {
                    initLoadOpenCV()
                }
                .setCancelListener("退出"){
                    finish()
                }
                .show()
    }


    /**
     * Volatile so that a write from a click handler is visible to other threads.
     */
    @Volatile
    var isCapt = false
    @Volatile
    var saveImagePath = ""

    var modeIsDone = false
    var frame_index = 0

    // Crop area inside the preview, computed on the first frame
    internal lateinit var saveidcard: Rect
    /**
     * The crop rectangle is computed on the first call, or again while its height is not positive;
     * later frames reuse it.
     */
    fun getXY(mat: Mat) {

        if (!::saveidcard.isInitialized || saveidcard.height <= 0) {
            saveidcard = BitmapUtils.getCenterPreviewRect(camera, camera, mat)
        }

        runMode(mat)

    }

    fun runMode(dst: Mat) {
        // The bitmap must match the rectangle's size exactly for matToBitmap to copy the region.
        val saveBitmap: Bitmap = Bitmap.createBitmap(saveidcard.width,
                saveidcard.height, Bitmap.Config.ARGB_8888)

        // This is a submatrix over dst's pixels, so it is released before dst is.
        val src = Mat(dst, saveidcard)

        Utils.matToBitmap(src, saveBitmap)
        src.release()

        // The millisecond timestamp in the name keeps successive captures from sharing a file.
        saveImagePath = BitmapUtils.saveFile(saveBitmap, System.currentTimeMillis().toString() + "_car_certifivate.jpg")
        saveBitmap.recycle()

        // The preview stops after one saved image, so the presenter receives a single path per
        // capture.
        camera.disableView()
        p.getCardData(saveImagePath)
        // dst is released here, so callers must not use the frame after runMode.
        dst.release()
    }


    fun onSuccerData(json: String) {
        // The listener may be absent; the screen closes either way.
        GarvoRixMax.businessLicenseLinstener?.onSuccess(json)
        finish()
    }


    private val cvCameraViewListener = BusinessLicenseActivityCvCameraViewListenerClosure(this)

    fun modelHaveDone(path: String?, code: String) {

        // A null or empty path returns early and leaves modeIsDone false, so onDestroy will not
        // close a session.
        if (path == null || path.isEmpty()) return

        AppExecutors.getInstance().networkIO().execute {
            LogUtil.d(TAG, "回调了加载模型子线程")

            LogUtil.i(TAG, "开始加载身份证模型～")
            val start = System.currentTimeMillis()
            if (!::tensorflowUtils.isInitialized) {
                tensorflowUtils = TensorflowUtils()
            }
            val openSession = tensorflowUtils.openSession(path)
            val end = System.currentTimeMillis()

            // Integer division reports whole seconds: a load of 2500 ms logs 2s.
            LogUtil.i(TAG, "加载模型结束～$openSession,耗时" + (end - start) / 1000 + "s" + code)
            // This block shares the lock with onDestroy. If the activity is already destroyed, the
            // session is closed here; otherwise onDestroy closes it.
            synchronized(this) {
                modeIsDone = true
                if (isDestroyed) tensorflowUtils.closeSession()
            }

        }
        // This log runs at once, before the background load has finished.
        LogUtil.d(TAG, "回调了加载模型$path")
    }

    private fun initLoadOpenCV() {
        // Denying any of the camera or storage permissions closes the screen.
        requestPermissionsBase(object : PermissionsUtils.IPermissionsResult {
            override fun passPermissons() {
                if (!OpenCVLoader.initDebug()) {
                    OpenCVLoader.initAsync("3.4.11", applicationContext, mLoaderCallback)
                } else {
                    // When the bundled libraries load, the callback is called directly so both
                    // branches meet in the same setup.
                    mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS)
                }
            }

            override fun forbitPermissons() {
                finish()
            }

        }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    private val mLoaderCallback = object : BaseLoaderCallback(this@BusinessLicenseActivity) {
        override fun onManagerConnected(status: Int) {
            // Only SUCCESS is handled; other statuses are ignored and never reach super.
            when (status) {
                LoaderCallbackInterface.SUCCESS -> {
                    super.onManagerConnected(status)
                    camera.setFocusable(true)

                    // The permission flag is set before enableView, which starts the preview.
                    camera.setCameraPermissionGranted()
                    camera.enableView()

                }
            }

        }


    }


    override fun onDestroy() {
        super.onDestroy()

        // The camera view is stopped and released before the model session is cleaned up.
        if (camera != null) {
            camera.disableView()
            camera.releaseCamera()
        }

        //执行模型清理逻辑, 模型仍在加载时由加载线程在加载完后关闭
        synchronized(this) {
            if (modeIsDone) {
                val closeSession = tensorflowUtils.closeSession()
                LogUtil.d(TAG, "释放模型资源$closeSession")
            }
        }

    }

    override fun onPause() {
        super.onPause()
        // Resets the flash icon and label to the off look.
        iv_flash.setImageResource(R.mipmap.shargoo_close_flash)
        tv_flash.setTextColor(resources.getColor(R.color.garvorix_white))
    }

    fun openFlash() {
        if (camera.mCamera != null) {
            val mCamera = camera.mCamera
            var parameter = mCamera.parameters
            // The toggle reads the camera's current flash mode. Without a camera, the else branch
            // forces the off state.
            if (parameter.flashMode == Camera.Parameters.FLASH_MODE_OFF) {
                camera.openFlash(true)
                iv_flash.setImageResource(R.mipmap.shargoo_open_flash)
                tv_flash.setTextColor(resources.getColor(R.color.garvorix_title_blue))
            } else {
                camera.openFlash(false)
                iv_flash.setImageResource(R.mipmap.shargoo_close_flash)
                tv_flash.setTextColor(resources.getColor(R.color.garvorix_white))
            }
        } else {
            camera.openFlash(false)
            iv_flash.setImageResource(R.mipmap.shargoo_close_flash)
            tv_flash.setTextColor(resources.getColor(R.color.garvorix_white))
        }
    }
}
