/*
 * Runs a card-capture screen: it asks for camera and storage permissions, starts OpenCV and
 * enables the camera preview. Rotated frames arrive in getXY, which works out the crop rectangles
 * from the on-screen overlays and hands the frame to runMode. runMode crops the frame, saves it as
 * a JPEG, stops the preview and passes the file path to p.getCardData. The outcome comes back
 * through onSuccerData, which forwards the JSON and closes the screen, or through onErrorMsg,
 * which offers a retry. modelHaveDone loads a TensorFlow session on a background executor, and the
 * loader and onDestroy share modeIsDone under synchronized(this) to decide who closes that
 * session.
 */
package com.garvorix.max_library.card

import android.Manifest
import android.graphics.Bitmap
import android.hardware.Camera
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import com.shargoodata.tf.TensorflowUtils
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseActivity
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.util.AppExecutors
import com.garvorix.max_library.util.BitmapUtils
import com.garvorix.max_library.util.LogUtil
import com.garvorix.max_library.util.PermissionsUtils
import com.garvorix.max_library.view.dialog.MsgShargooDialog
import kotlinx.android.synthetic.main.activity_card.*
import org.opencv.android.BaseLoaderCallback
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.Rect

class CardActivity : BaseActivity<PCardActivity>() {
    val TAG = "IdCardActivity"
    var frame_index : Int = 0 //帧数

    @Volatile
    var isCapt = false
    /**
     * Read and written only inside synchronized(this); it tells onDestroy whether a session exists
     * to close.
     */
    var modeIsDone = false //模型是否加载完毕
    internal lateinit var rectidcard: Rect //裁剪身份证位置
    /**
     * The region that runMode actually crops and saves, in the coordinates of the rotated frame.
     */
    internal lateinit var saveidcard: Rect //裁剪保存身份证位置
    lateinit var tensorflowUtils: TensorflowUtils
    override fun getLayoutId(): Int {
        return R.layout.activity_card

    }

    private fun getdp2px(dp: Float): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics).toInt()
    }
    /**
     * The rectangles are worked out lazily from the first frame because they depend on the frame's
     * size.
     */
    fun getXY(mat: Mat) {
        // 裁剪区域未计算或无效时，按预览框重新计算
        if ((!this::rectidcard.isInitialized) || (rectidcard.width <= 0 || rectidcard.height <= 0) || (
                        !this::saveidcard.isInitialized) || saveidcard.height <= 0) {
            rectidcard =
                    BitmapUtils.getCenterPreviewRect(camera, iv_round, mat)
            saveidcard =
                    BitmapUtils.getCenterPreviewRect(camera, iv_round_alpha, mat)
        }
        runMode(mat)
    }


    /**
     * Only SUCCESS is handled, so any other status does nothing here.
     */
    private val mLoaderCallback = object : BaseLoaderCallback(this@CardActivity) {
        override fun onManagerConnected(status: Int) {
            when (status) {
                LoaderCallbackInterface.SUCCESS -> {
                    super.onManagerConnected(status)
                    camera.run {
                        isFocusable = true
                        // Permissions were already granted in initLoadOpenCV before this callback
                        // can run.
                        camera.setCameraPermissionGranted()
                        camera.enableView()
                    }
                }
            }
        }
    }
    private val cvCameraViewListener = CardActivityCvCameraViewListenerClosure(this@CardActivity)
    override fun initData(savedInstanceState: Bundle?) {
        camera.setCvCameraViewListener(cvCameraViewListener)
        iv_close.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }

        })
        iv_capt.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                isCapt = true
            }

        })
        tv_capt.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                isCapt = true
            }

        })
        iv_flash.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                openFlash()
            }

        })
        tv_flash.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                openFlash()
            }

        })
        // This runs last, so the frame listener and the buttons are attached before the preview is
        // enabled.
        initLoadOpenCV()

    }

    @Volatile
    var saveImagePath: String = ""
    /**
     * Mat(dst, saveidcard) is a submatrix that shares dst's pixels, and the bitmap is the same
     * size as the rectangle, so matToBitmap gets matching dimensions; for example, a 600x380
     * rectangle gives a 600x380 ARGB bitmap.
     */
    fun runMode(dst: Mat) {
        val saveBitmap =
                Bitmap.createBitmap(saveidcard.width, saveidcard.height, Bitmap.Config.ARGB_8888)
        val saveMat = Mat(dst, saveidcard)
        Utils.matToBitmap(saveMat, saveBitmap)
        saveMat.release()
        // The file name is the current time in milliseconds followed by "_all.jpg".
        saveImagePath =
                BitmapUtils.saveFile(saveBitmap, "${System.currentTimeMillis()}_all.jpg")
        saveBitmap.recycle()
        // Stopping the preview keeps further frames from being processed while the result is
        // pending; the retry in onErrorMsg enables it again through initLoadOpenCV.
        camera.disableView()
        p.getCardData(saveImagePath)

    }

    override fun newP(): PCardActivity {
        return PCardActivity()
    }

    fun onErrorMsg(errorMsg: String) {
        // The dialog cannot be cancelled, so the user must choose either retry or exit.
        MsgShargooDialog.MsgBuild(this@CardActivity).setCancelable_2(false)
                .setTitle_2("获取数据失败").setYesListener("重试") {
                    initLoadOpenCV()
                }.setCancelListener("退出") {
                    finish()
                }.show()
    }

    fun onSuccerData(json: String) {
        // If no listener is registered, the JSON is dropped, but the screen still finishes.
        GarvoRixMax.cardLinstener?.onSuccess(json)
        finish()

    }

    override fun onPause() {
        super.onPause()
        // Only the icon and label are reset to "off" here; no flash call is made on the camera.
        iv_flash.setImageResource(R.mipmap.shargoo_close_flash)
        tv_flash.setTextColor(resources.getColor(R.color.garvorix_white))

    }

    override fun onDestroy() {
        super.onDestroy()
        if (camera != null) {
            camera.disableView()
            camera.releaseCamera() //释放相机
        }
        // This uses the same lock as the loader runnable in modelHaveDone.
        synchronized(this) {
            if (modeIsDone) {
                val closeSession = tensorflowUtils.closeSession()
                LogUtil.d(TAG, "释放模型资源${closeSession}")
            }
        }

    }

    fun openFlash() {
        if (camera.mCamera != null) {
            val mCamera = camera.mCamera
            val parameters = mCamera.parameters
            // A null flash mode fails the OFF check and takes the else branch, which switches the
            // flash off.
            val flashMode: String? = parameters.flashMode
// 判断闪光灯是否关闭
            if (flashMode == Camera.Parameters.FLASH_MODE_OFF) {
                camera.openFlash(true)
                iv_flash.setImageResource(R.mipmap.shargoo_open_flash)
                tv_flash.setTextColor(resources.getColor(R.color.garvorix_title_blue))

            } else {
                (camera).openFlash(false)
                iv_flash.setImageResource(R.mipmap.shargoo_close_flash)
                tv_flash.setTextColor(resources.getColor(R.color.garvorix_white))
            }
        } else {
// 关闭灯光
            camera.openFlash(false)
            iv_flash.setImageResource(R.mipmap.shargoo_close_flash)
            tv_flash.setTextColor(resources.getColor(R.color.garvorix_white))

        }
    }

    /**
     * If permission is denied, the screen finishes. If it is granted, initDebug tries the bundled
     * libraries and falls back to asynchronous loading; either way it ends in mLoaderCallback.
     */
    private fun initLoadOpenCV() {
        val listener = object : PermissionsUtils.IPermissionsResult {
            override fun passPermissons() {
// 啟動opencv
                if (!OpenCVLoader.initDebug()) {
                    OpenCVLoader.initAsync("3.4.11", applicationContext, mLoaderCallback)
                } else {
                    mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS)
                }
            }

            override fun forbitPermissons() {
                finish()
            }

        }
        requestPermissionsBase(listener, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)//检测用户权限嘅
    }

    fun modelHaveDone(path: String?, code: String) {
        // A null or empty path is ignored, and no loading starts.
        if (path == null || path.isEmpty()) {
            return;
        }

        val runnable = Runnable {
            LogUtil.d(TAG, "回调了加载模型子线程")

            LogUtil.i(TAG, "开始加载身份证模型～")
            val startTime = System.currentTimeMillis()
            // The TensorflowUtils instance is created once and reused by later calls.
            if (!this::tensorflowUtils.isInitialized) {
                tensorflowUtils = TensorflowUtils()
            }
            val openSession = tensorflowUtils.openSession(path)
            val endTime = System.currentTimeMillis()
            // Integer division gives whole seconds, so 2500 ms is logged as 2s.
            LogUtil.i(TAG, "加载模型结束～${openSession},耗时${(endTime - startTime) / 1000}s" + code)
            synchronized(this) {
                modeIsDone = true
                // If the activity is already destroyed, the session just opened is closed here.
                if (isDestroyed) tensorflowUtils.closeSession()
            }
        }
        AppExecutors.getInstance().networkIO().execute(runnable)
        LogUtil.d(TAG, "回调了加载模型" + path)
    }
}
