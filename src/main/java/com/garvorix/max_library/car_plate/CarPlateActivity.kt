/*
 * Scans a car licence plate from an OpenCV camera preview. Once permissions are granted and OpenCV
 * has loaded, frames reach runMode through matCallback. runMode crops a fixed on-screen rectangle,
 * sends a 192 by 64 copy to a TensorFlow session, and checks the nine numbers it returns for
 * confidence, size, corner position and proportion. A frame that passes is saved by imgJumpNext
 * and handed to the presenter, and the preview is stopped. minRect and plateBitmap are created by
 * whichever method sees the first frame and are then shared, and runMode relies on modelHaveDone
 * having created tensorflowUtils.
 */
package com.garvorix.max_library.car_plate

import android.Manifest
import android.graphics.Bitmap
import android.hardware.Camera
import android.os.Bundle
import android.view.animation.Animation
import com.shargoodata.tf.TensorflowUtils
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseActivity
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.util.AliOssUtils
import com.garvorix.max_library.util.AnimationUtils
import com.garvorix.max_library.util.AppExecutors
import com.garvorix.max_library.util.BitmapUtils
import com.garvorix.max_library.util.LogUtil
import com.garvorix.max_library.util.PermissionsUtils
import com.garvorix.max_library.view.dialog.MsgShargooDialog
import kotlinx.android.synthetic.main.activity_carp_plate.*
import java.io.File
import kotlin.math.pow
import kotlin.math.sqrt
import org.json.JSONObject
import org.opencv.android.BaseLoaderCallback
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.Rect

class CarPlateActivity : BaseActivity<PCarpPlateActivity>() {

    private val TAG = "CarVinActivity"

    /**
     * Crop rectangle in frame pixels, worked out once from the camera view and iv_round. Every
     * later frame is cut to the same rectangle, so plateBitmap's size always matches the crop.
     */
    lateinit var minRect: Rect

    //车牌图片保存的路径
    private var plateImagePath = ""

    var frame_index = 0

    //首先判断是否初始化OPENCV成功
    internal var mLoaderCallback: BaseLoaderCallback = object : BaseLoaderCallback(this) {
        // Only SUCCESS is handled; any other status falls through the when and leaves the camera
        // view disabled.
        override fun onManagerConnected(status: Int) {
            when (status) {
                LoaderCallbackInterface.SUCCESS -> {
                    run {
                        camera.isFocusable = true
                        with(camera) {
                            setCameraPermissionGranted()
                            enableView()
                        }
                        super.onManagerConnected(status)
                    }
                }
            }
        }
    }
    private var startScanAnimation: Animation? = null
    internal var modelCode = ""
    /**
     * Set by the capture button on the UI thread; it is volatile so other threads that read it see
     * the change.
     */
    @Volatile
    var downCapture = false
    /**
     * Registered as the camera view listener in initCamearView, and holds this activity so it can
     * call back into it.
     */
    private val matCallback = CarPlateActivityMatCallbackClosure(this)


    /**
     * 截取车牌图片保存并获取识别结果
     */
    internal fun imgJumpNext(mat: Mat) {
        //模型还没运算过时(拍摄按钮)先取框的位置
        if (!::minRect.isInitialized) {
            // A manual capture can come before any model run, so the crop rectangle and bitmap may
            // need creating here.
            minRect = BitmapUtils.getCenterPreviewRect(camera, iv_round, mat)
            plateBitmap = Bitmap.createBitmap(minRect.width, minRect.height, Bitmap.Config.ARGB_8888)
        }
        // A sub-matrix over the frame's data; releasing it frees only this header.
        val rectImg = Mat(mat, minRect)
        Utils.matToBitmap(rectImg, plateBitmap)
        rectImg.release()
        // The timestamp in the name keeps each capture from overwriting the previous one.
        plateImagePath = BitmapUtils.saveFile(plateBitmap, "car_plate_" + System.currentTimeMillis() + ".jpg")
        // Stops the preview so no more frames are processed once a plate has been taken.
        camera.disableView()
        getP().getPlateData(plateImagePath)
    }

    /**
     * 初始化加载Opencv模型库
     */
    private fun initLoadOpenCV() {
        requestPermissionsBase(object : PermissionsUtils.IPermissionsResult {
            override fun passPermissons() {
                // initDebug tries the bundled native libraries; if that fails, initAsync loads
                // version 3.4.11 through the OpenCV manager and reports back to mLoaderCallback.
                if (!OpenCVLoader.initDebug()) {
                    OpenCVLoader.initAsync("3.4.11", applicationContext, mLoaderCallback)
                } else {
                    mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS)
                }
            }

            // Without camera and storage permission the scanner cannot run, so the screen closes.
            override fun forbitPermissons() {
                finish()
            }
        }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    lateinit var plateBitmap: Bitmap
    internal lateinit var tensorflowUtils: TensorflowUtils
    /**
     * Caps bad-sample uploads at one; a failed upload lowers it again so that a later sample can
     * be sent.
     */
    @Volatile
    var collectNumber = 0

    /**
     * 运算模型
     */
    internal fun runMode(mat: Mat) {
        if (!::minRect.isInitialized) {
            minRect = BitmapUtils.getCenterPreviewRect(camera, iv_round, mat)
            plateBitmap = Bitmap.createBitmap(minRect.width, minRect.height, Bitmap.Config.ARGB_8888)
        }
        val rectImg = Mat(mat, minRect)
        Utils.matToBitmap(rectImg, plateBitmap)
        rectImg.release()
        // The crop is scaled to a fixed 192 by 64 and sent to the session as base64; the scaled
        // copy is recycled straight after encoding.
        val newPlateBitmap = Bitmap.createScaledBitmap(plateBitmap, 192, 64, true)
        val bitmapBase64 = BitmapUtils.bitmapToBase64(newPlateBitmap)
        newPlateBitmap.recycle()
        val result = tensorflowUtils.runSession(bitmapBase64, 2)
        // Indices 0 to 7 are read as x,y pairs for the top-left, top-right, bottom-right and
        // bottom-left corners, as fractions of the crop; index 8 is read as the plate score.
        val results = result.split(",")
        val contentTxt = "结果为: $result"
        // Any other count of values rejects the frame.
        if (results.size != 9) {
            LogUtil.d(TAG, "图片不符合要求")
            return
        }
        // A score of 0.5 is simply dropped; a score of 0.8 falls in the open band (0.75, 0.95), so
        // that crop is also uploaded as a bad sample.
        if (results[8].toFloat() < 0.95) {
            LogUtil.d(TAG, "图片不是车牌")
            if (results[8].toFloat() < 0.95 && results[8].toFloat() > 0.75) {
                //upload not car_plate badImg to oss
                upBadImgFile(mat)
            }
            return
        }
        //判断车牌占比是否足够
        if (results[2].toFloat() - results[0].toFloat() < 0.2 || (results[4].toFloat() - results[6].toFloat() < 0.2)) {
            // Rejected when the top or bottom x-span is under 0.2; for example, top-right x 0.55
            // minus top-left x 0.40 gives 0.15, which fails.
            LogUtil.d(TAG, "图片占比不够")
            return
        }

        // Parsed once into floats so the position checks below can index them directly.
        val floatArray = FloatArray(results.size)
        results.forEachIndexed { index, it ->
            floatArray[index] = it.toFloat()
        }
        //判断位置是否合适
        if (!(floatArray[0] > 0.1 && floatArray[1] > 0.1 &&
                floatArray[0] < 0.6 && floatArray[1] < 0.5 // 左上
                && floatArray[2] > 0.4 && floatArray[3] > 0.1 &&
                floatArray[2] < 0.9 && floatArray[3] < 0.5 // 右上
                && floatArray[4] > 0.4 && floatArray[5] > 0.5 &&
                floatArray[4] < 0.9 && floatArray[5] < 0.9 // 右下
                && floatArray[6] > 0.1 && floatArray[7] > 0.5
                && floatArray[6] < 0.6 && floatArray[7] < 0.9 // 左下
                && sqrt((floatArray[2] - floatArray[0]).toDouble().pow(2.0) + (floatArray[3] - floatArray[1]).toDouble().pow(2.0)) > 0.15 // 上边
                && sqrt((floatArray[5] - floatArray[7]).toDouble().pow(2.0) + (floatArray[4] - floatArray[6]).toDouble().pow(2.0)) > 0.15 // 下边
                )) {
            // Rejected if any corner lies outside its allowed box, or if the top or bottom edge is
            // no longer than 0.15.
            return
        }
        //判断左右宽高比例是否正常
        val topHeight = sqrt((floatArray[2] - floatArray[0]).toDouble().pow(2.0) + (floatArray[3] - floatArray[1]).toDouble().pow(2.0))
        // topHeight is the length of the top edge; leftWidth is the distance from corner (2,3) to
        // corner (4,5).
        val leftWidth = sqrt((floatArray[3] - floatArray[5]).toDouble().pow(2.0) + (floatArray[2] - floatArray[4]).toDouble().pow(2.0))
        // The ratio divided by 3 must lie strictly between 0.17 and 0.4. For example, 0.3 / 0.5 /
        // 3 = 0.2 passes.
        if (leftWidth / topHeight / 3 < 0.4 && leftWidth / topHeight / 3 > 0.17) {
            LogUtil.d(TAG, "图片符合要求")
            imgJumpNext(mat)  // 图片跳转到下一界面
        }
    }

    private fun upBadImgFile(mat: Mat) {
        // Once one sample has been taken, further bad frames are ignored.
        if (collectNumber >= 1) return
        collectNumber++
        val rectImg = Mat(mat, minRect)
        Utils.matToBitmap(rectImg, plateBitmap)
        rectImg.release()
        // The file name is fixed, so each bad sample overwrites the previous one.
        val platePathBad = BitmapUtils.saveFile(plateBitmap, "car_plate_bad.jpg")
        AliOssUtils.upImgOssFile(File(platePathBad),
                "plate", {
            // On a failed upload the counter is lowered again, clamped at zero.
            if (!it) {
                collectNumber -= 1
                collectNumber = if (collectNumber < 0) 0 else collectNumber
            }
        })
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_carp_plate
    }

    fun initCamearView() {
        // The listener is attached before OpenCV loading starts, so frames go to matCallback as
        // soon as the view is enabled.
        camera.setCvCameraViewListener(matCallback)
        initLoadOpenCV()
    }

    override fun newP(): PCarpPlateActivity {
        return PCarpPlateActivity()
    }

    override fun initData(savedInstanceState: Bundle?) {

        initCamearView()

        iv_close.setOnClickListener {
            finish()
        }
        btn_capat.setOnClickListener {
            // Only raises the flag; no frame is grabbed here.
            downCapture = true
        }

        iv_flash.setOnClickListener {
            openFlash()
        }
        tv_flash.setOnClickListener {
            openFlash()
        }

        iv_capt.setOnClickListener(CarPlateActivityInitDataClosure5(this))
        //拿模型

        getP().getModel("license_plate_ocr_sdk")
        //扫描线的默认动画值
        startScanAnimation = AnimationUtils.startScanAnimation(iv_scan_line, 1500)
    }

    /**
     * Written on the disk IO thread when openSession returns 0 or 1; nothing here resets it.
     */
    var modeIsDone = false
    /**
     * 模型就绪后在后台加载模型
     */
    fun modelHaveDone(path: String?, code: String) {
        // A null or empty path leaves the model unloaded.
        if (path.isNullOrEmpty()) return
        val logMessage = "模型已经就绪，模型路径：$path"
        // The model is opened on the disk IO executor, off the main thread.
        AppExecutors.getInstance().diskIO().execute {
            modelCode = code
            LogUtil.i(TAG, "开始加载模型～")
            val startTime = System.currentTimeMillis()
            // Repeated calls reuse the existing TensorflowUtils instead of creating another.
            if (!::tensorflowUtils.isInitialized) tensorflowUtils = TensorflowUtils()
            val result = tensorflowUtils.openSession(path)
            LogUtil.d("模型文件", "初始化结果为: $result")
            if (result == 0 || result == 1) modeIsDone = true
            val endTime = System.currentTimeMillis()
            // Integer division gives whole seconds; a load of 1800 ms is logged as 1 s.
            LogUtil.i(TAG, "加载模型结束～,耗时${((endTime - startTime) / 1000)}s")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A session is closed only if one was ever created.
        if (::tensorflowUtils.isInitialized) {
            var close = tensorflowUtils.closeSession()
            LogUtil.d(TAG, "关闭模型$close")
        }
        LogUtil.e("页面销毁", "页面销毁")
        camera.releaseCamera()
        if (startScanAnimation != null) startScanAnimation!!.cancel()
    }

    fun onErrorData(errorcode: String, errorMsg: String) {
        // The dialog cannot be dismissed by tapping outside it. Cancel closes the screen, and
        // retry runs the permission request and OpenCV loading again.
        MsgShargooDialog.MsgBuild(this)
                .setCancelable_2(false)
                .setTitle_2(errorMsg)
                .setCancelListener("取消", {
                    it.dismiss()
                    finish()

                })
                .setYesListener("重试", {
                    it.dismiss()
                    initLoadOpenCV()
                }).show()
    }

    /**
     * 界面暂停时重置闪光灯按钮状态
     */
    override fun onPause() {
        super.onPause()
        // Resets only the flash icon and label to the off state; openFlash is not called here.
        iv_flash.setImageResource(R.mipmap.shargoo_close_flash)
        tv_flash.setTextColor(resources.getColor(R.color.garvorix_white))
    }

    /**
     * 开关闪光灯
     */
    fun openFlash() {
        // With no camera open, the flash is requested off and the button shows the off state.
        if (camera.mCamera == null) {
            camera.openFlash(false)
            iv_flash.setImageResource(R.mipmap.shargoo_close_flash)
            tv_flash.setTextColor(resources.getColor(R.color.garvorix_white))
            return
        }
        val mCamera = camera.mCamera
        val parameters = mCamera.parameters
        // Only FLASH_MODE_OFF turns the flash on; any other mode turns it off.
        if (parameters.flashMode == Camera.Parameters.FLASH_MODE_OFF) {
            camera.openFlash(true)
            iv_flash.setImageResource(R.mipmap.shargoo_open_flash)
            tv_flash.setTextColor(resources.getColor(R.color.garvorix_title_blue))
        } else {
            camera.openFlash(false)
            iv_flash.setImageResource(R.mipmap.shargoo_close_flash)
            tv_flash.setTextColor(resources.getColor(R.color.garvorix_white))
        }
    }

    /**
     * 将JSON数据往前传回去，然后关闭这个界面
     */
    fun succerData(jsonData: String) {
        // Adds type "1" and the saved plate image path to the presenter's JSON; put replaces any
        // keys with the same names, and invalid JSON throws JSONException.
        val succJson = JSONObject(jsonData).put("type", "1").put("img", plateImagePath)
        //回调车牌信息～
        GarvoRixMax.carPlateLinstener?.onSuccess(succJson.toString())
        // The screen closes even when no listener is registered and nothing is delivered.
        finish()
    }

}
