/*
 * Runs a bank-card capture screen. Once camera and storage permissions are granted, it loads
 * OpenCV and starts the camera view. Rotated frames reach getXY, which crops the on-screen card
 * area, saves it as a JPEG and passes the path to the presenter p. The presenter answers through
 * onSuccerData, which forwards the JSON and closes the screen, or through onErrorMsg, whose retry
 * repeats the OpenCV start-up. A model session opened by modelHaveDone on a background thread is
 * closed under the activity's lock, which it shares with onDestroy.
 */
package com.garvorix.max_library.bank_card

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

import kotlinx.android.synthetic.main.activity_bank_card.*

import org.opencv.android.BaseLoaderCallback
import org.opencv.android.JavaCameraView
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.Rect

class BankCardActivity : BaseActivity<PBankCardActivity>() {

    val TAG = "IdCardActivity"
    @Volatile
    var isCapt = false
    /**
     * Frame-coordinate region under the iv_round overlay, computed lazily in getXY.
     */
    internal lateinit var rectidcard: Rect
    /**
     * Frame-coordinate region under iv_round_alpha; runMode crops and saves exactly this area.
     */
    internal lateinit var saveidcard: Rect
    @Volatile
    var saveImagePath = ""
    var frame_index: Int = 0
    /**
     * 模型是否加载完毕
     */
    var modeIsDone: Boolean = false
    lateinit var tensorflowUtils: TensorflowUtils


    /**
     * Converts dps to pixels, based on density scale
     */
    private fun getdp2px(dp: Float): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            resources.displayMetrics
        ).toInt()
    }



    private fun initLoadOpenCV() {

        requestPermissionsBase(object : PermissionsUtils.IPermissionsResult {
            override fun forbitPermissons() {
                finish()

            }

            override fun passPermissons() {
                // If the bundled OpenCV libraries cannot be loaded, fall back to asynchronous
                // loading; otherwise report success directly, so both paths reach the same camera
                // start-up.
                if (!OpenCVLoader.initDebug()) {
                    OpenCVLoader.initAsync("3.4.11", applicationContext, mLoaderCallback)
                } else {
                    mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS)
                }
            }

        }, Manifest.permission.CAMERA
            ,Manifest.permission.WRITE_EXTERNAL_STORAGE
            ,Manifest.permission.READ_EXTERNAL_STORAGE

        )
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_bank_card
    }



    override fun initData(savedInstanceState: Bundle?) {
        camera.setCvCameraViewListener(cvCameraViewListener)
        iv_close.setOnClickListener({
            finish()
        })
        iv_capt.setOnClickListener({
            isCapt = true
        })
        tv_capt.setOnClickListener({
            isCapt = true
        })
        iv_flash.setOnClickListener({
            openFlash()
        })
        tv_flash.setOnClickListener({
            openFlash()
        })
        initLoadOpenCV()
    }
    private val cvCameraViewListener = BankCardActivityCvCameraViewListenerClosure(this)
    private val mLoaderCallback = object : BaseLoaderCallback(this) {
        // Only SUCCESS is handled; any other status leaves the camera disabled and does not reach
        // the base handler.
        override fun onManagerConnected(status: Int) {
            when (status) {

                LoaderCallbackInterface.SUCCESS -> {
                    super.onManagerConnected(status)


                    camera.setFocusable(true)

                    camera.setCameraPermissionGranted()
                    // Frame delivery to the camera listener starts only from here, after
                    // permissions and OpenCV are both ready.
                    camera.enableView()
                }
            }
        }
    }

    fun getXY(mat: Mat) {
        // Compute the crop rects from the preview overlay only while they are not yet valid
        if (!::rectidcard.isInitialized || rectidcard.width <= 0 || rectidcard.height <= 0
            || !::saveidcard.isInitialized || saveidcard.height <= 0
        ) {
            rectidcard = BitmapUtils.getCenterPreviewRect(camera, iv_round, mat)
            saveidcard = BitmapUtils.getCenterPreviewRect(camera, iv_round_alpha, mat)
            runMode(mat)
        }else{
            runMode(mat)
        }
    }

    fun modelHaveDone(path: String?, code: String) {
        // With no model path nothing loads, modeIsDone stays false, and onDestroy then skips
        // closing.
        if (path == null || path!!.isEmpty()) {
            return
        }
        AppExecutors.getInstance().networkIO().execute {
            LogUtil.d(TAG, "回调了加载模型子线程")
            LogUtil.i(TAG, "开始加载身份证模型～")
            val start = System.currentTimeMillis()
            // An existing instance is reused, so repeated callbacks open sessions on the same
            // object.
            if(!::tensorflowUtils.isInitialized) {
                tensorflowUtils = TensorflowUtils()
            }

            val result= tensorflowUtils.openSession(path)
            val end = System.currentTimeMillis()
            // Integer division: a load of 1999 ms is logged as 0s.
            LogUtil.i(TAG, "加载模型结束～" + result + ",耗时" + (end - start) / 1000 + "s" + code)
            // Same monitor as onDestroy: if the activity was already destroyed when loading ends,
            // the session is closed here.
            synchronized(this) {
                modeIsDone = true
                if (isDestroyed) tensorflowUtils.closeSession()
            }
        }
        LogUtil.d(TAG, "回调了加载模型" + path)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (camera != null) {
            camera.disableView()
            camera.releaseCamera()
        }
        synchronized(this) {
            // The session is closed only if loading has finished; an unfinished load is closed by
            // modelHaveDone instead.
            if (modeIsDone) {
                val result = tensorflowUtils.closeSession()
                LogUtil.d(TAG, "释放模型资源" + result)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Resets only the flash icon and label to the off look; camera flash state is not touched
        // here.
        iv_flash.setImageResource(R.mipmap.shargoo_close_flash)
        tv_flash.setTextColor(resources.getColor(R.color.garvorix_white))
    }

    fun openFlash() {
        var isOpen = false
        if (camera.mCamera != null) {
            val parameters = camera.mCamera.getParameters()
            // Only FLASH_MODE_OFF turns the flash on. Any other mode, or a null camera, takes the
            // off branch, so tapping while the torch is on switches it off.
            if (parameters.getFlashMode() == Camera.Parameters.FLASH_MODE_OFF) {
                isOpen = true
            }

        }
        if (isOpen) {
            camera.openFlash(true)
            iv_flash.setImageResource(R.mipmap.shargoo_open_flash)
            tv_flash.setTextColor(resources.getColor(R.color.garvorix_title_blue))
        } else {
            camera.openFlash(false)
            iv_flash.setImageResource(R.mipmap.shargoo_close_flash)
            tv_flash.setTextColor(resources.getColor(R.color.garvorix_white))
        }

    }


    fun runMode(dst: Mat) {

            var savebitmap: Bitmap
            var bitmap: Bitmap
            // The bitmap must match the crop size for matToBitmap; the crop uses saveidcard, not
            // rectidcard.
            savebitmap = Bitmap.createBitmap(
                    saveidcard.width,
                    saveidcard.height,
                    Bitmap.Config.ARGB_8888
            )
            bitmap = savebitmap
            val sub = Mat(dst, saveidcard)
            Utils.matToBitmap(sub, savebitmap)
            // The submatrix shares memory with dst, so it is released before dst is released by
            // the caller.
            sub.release()
            var savedPath = BitmapUtils.saveFile(bitmap, System.currentTimeMillis().toString() + "_all.jpg")
            bitmap.recycle()
            saveImagePath =savedPath

            // Stops frame delivery, so later frames do not save and upload another crop while the
            // request is pending.
            camera.disableView()
            p!!.getCardData(saveImagePath)

    }

    override fun newP(): PBankCardActivity {
        return PBankCardActivity()

    }

    fun onErrorMsg(errorMsg: String) {
        MsgShargooDialog.MsgBuild(this)
                .setCancelable(false)
                .setTitle("获取数据失败")
                .setYesListener("重试"
                ) { initLoadOpenCV() }
                .setCancelListener("退出") { finish() }.show()
    }

    fun onSuccerData(json: String) {
        // The ?. call skips delivery when no listener is registered; the screen finishes either
        // way.
        GarvoRixMax.bankCardLinstener?.onSuccess(json)
        finish()
    }



}
