/*
 * Scans a vehicle licence through the OpenCV camera view, runs two TensorFlow models on each
 * handled frame, and guides the user with on-screen messages until a side is accepted. initData
 * asks for permissions and loads OpenCV, which enables cameraview and registers matCallback for
 * frames. runMode crops a frame to captRect, scores and locates the card with the detection model,
 * checks its area and margins, and then classifies it with a second model. It saves an accepted
 * crop and passes it to the presenter p, or returns JSON through onSuccerData. tensorflowUtils,
 * isRuning, captRect and collectNumber are shared between the camera callback, background work and
 * UI listeners.
 */
package com.garvorix.max_library.driving

import android.graphics.Bitmap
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
import com.garvorix.max_library.util.DialogUtils
import com.garvorix.max_library.util.LogUtil
import com.garvorix.max_library.util.MathUtils
import com.garvorix.max_library.util.PermissionsUtils
import com.garvorix.max_library.view.dialog.FullExampleDialog
import java.io.File
import kotlinx.android.synthetic.main.activity_driving.*
import org.opencv.android.BaseLoaderCallback
import org.opencv.android.CameraBridgeViewBase
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.Rect

class CarDrivingActivity : BaseActivity<PCarDrivingActivity>() {
    val TAG = "DrivingActivity"

    //计数
    @Volatile
    var collectNumber = 0
    override fun getLayoutId(): Int {
        return R.layout.activity_driving
    }

    /**
     * Only SUCCESS enables the camera view; every status is still passed to super.
     */
    internal var mLoaderCallback: BaseLoaderCallback = object :
        BaseLoaderCallback(this) {
        override fun onManagerConnected(status: Int) {
            when (status) {
                LoaderCallbackInterface.SUCCESS -> {
                    cameraview.isFocusable = true
                    cameraview.setCameraPermissionGranted()
                    cameraview.enableView()
                }
            }
            super.onManagerConnected(status)
        }
    }

    /**
     * @描述 获取权限 加载openCV
     */
    private fun initLoadOpenCV() {
        // After permission is granted, initDebug tries the bundled OpenCV and, if it succeeds,
        // calls the callback directly with SUCCESS; otherwise it loads version 3.4.11
        // asynchronously. If permission is refused, the activity closes.
        requestPermissionsBase(object : PermissionsUtils.IPermissionsResult {
            override fun passPermissons() {
                //加载openCV
                if (OpenCVLoader.initDebug()) {
                    mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS)
                } else {
                    OpenCVLoader.initAsync(
                        "3.4.11",
                        applicationContext,
                        mLoaderCallback
                    )
                }
            }

            override fun forbitPermissons() {
                finish()
            }
        }, "android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE")
    }

    val matCallback: CameraBridgeViewBase.CvCameraViewListener2 =
        CarDrivingActivityMatCallbackClosure(this)

    /**
     * The finally block always closes the session, clears isRuning and releases inputFrame, so the
     * caller must not use the frame afterwards. The first call with no TensorflowUtils only
     * creates one and drops that frame.
     */
    internal fun runMode(inputFrame: Mat) {
        isRuning = true
        try {
            if (!this::tensorflowUtils.isInitialized) {
                this.tensorflowUtils = TensorflowUtils()
                return
            }
            val modelPath = "${externalCacheDir?.absolutePath}${File.separator}vehicle_detect.pb"
            val openSession = tensorflowUtils.openSession(modelPath)
            LogUtil.d(TAG, "第一个模型(行驶证检测)加载结果为:${openSession}")
            val mat = Mat(inputFrame, captRect)
            val bitmap = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888)
            Utils.matToBitmap(mat, bitmap)
            mat.release()
            // The crop is scaled to 400x280, which is why the model's normalised outputs are
            // multiplied by 400 for x and 280 for y below.
            val base64 = BitmapUtils.bitmapToBase64(Bitmap.createScaledBitmap(bitmap, 400, 280, true))
            // The code reads index 0 as a score and indices 1–8 as four x,y corner pairs; any
            // count other than 9 is treated as no card found.
            val detection = tensorflowUtils.runSession(base64, 4).split(",")
            LogUtil.d(TAG, "第一个模型返回的数据为:,$detection")

            if (detection.size != 9) {//返回数据长度不够认为图片不规范,或者错误
                cameraview.setMsg("未检测到证件")
                LogUtil.d(TAG, "返回数据长度不够认为图片不规范,或者错误")
                return
            }
            // Score bands: below 0.8 means no card; from 0.8 to below 0.99 asks the user to hold
            // steady, and a score between 0.8 and 0.9 also uploads the frame once. For example,
            // 0.85 uploads and warns, 0.95 only warns, and 0.995 goes on.
            val detectScore = detection[0].toFloat()
            if (detectScore < 0.8) {
                cameraview.setMsg("未发现证件")
                return
            }
            if (detectScore < 0.99) {
                if (detectScore < 0.9 && detectScore > 0.8) {
                    upBadImgFile(inputFrame)
                }
                cameraview.setMsg("请保持平稳")
                return
            }
            //提取的面积占比
            val areaRatio = (MathUtils.pointToLineArea(
                detection[1].toFloat() * 400,
                detection[2].toFloat() * 280,
                detection[5].toFloat() * 400,
                detection[6].toFloat() * 280,
                detection[7].toFloat() * 400,
                detection[8].toFloat() * 280
            )
                    + MathUtils.pointToLineArea(
                detection[1].toFloat() * 400,
                detection[2].toFloat() * 280,
                detection[3].toFloat() * 400,
                detection[4].toFloat() * 280,
                detection[7].toFloat() * 400,
                detection[8].toFloat() * 280
            )
                    ) / (400 * 280)
            LogUtil.d(TAG, "面积为" + areaRatio)
            // areaRatio adds two pointToLineArea results over corner triples that share corners
            // (1,2) and (7,8), then divides by 400*280 = 112000. Only 0.55 to 0.8 passes; for
            // example, 0.6 continues, 0.85 asks the user to move away and 0.5 asks them to come
            // closer.
            if (areaRatio > 0.8) {
                LogUtil.e(TAG, "图片面积占比不足" + areaRatio)
                cameraview.setMsg("请远离一点")
                return
            }
            if (areaRatio < 0.55) {
                LogUtil.e(TAG, "图片面积占比不足" + areaRatio)
                cameraview.setMsg("请靠近一点")
                return
            }
            // 检查四个角是否超出边界
            if (detection[1].toFloat() * 400 < 20 ||
                detection[3].toFloat() * 400 > 380 ||
                detection[5].toFloat() * 400 < 20 ||
                detection[7].toFloat() * 400 > 380 ||
                detection[2].toFloat() * 280 < 10 ||
                detection[4].toFloat() * 280 < 10 ||
                detection[6].toFloat() * 280 > 270 ||
                detection[8].toFloat() * 280 > 270
            ) {
                // A margin of 20 px horizontally and 10 px vertically in the 400x280 space is
                // required: x at indices 1 and 5 must be at least 20, x at 3 and 7 at most 380, y
                // at 2 and 4 at least 10, and y at 6 and 8 at most 270.
                LogUtil.e(TAG, "图片不完整有缺角")
                cameraview.setMsg("请将行驶证全部放入框内")
                return
            }
            // The detection session is closed before the type model opens on the same
            // tensorflowUtils, so one session is in use at a time; the type model gets the same
            // 400x280 base64 image.
            val close = tensorflowUtils.closeSession()

            val sideModelPath = "${externalCacheDir?.absolutePath}${File.separator}vehicle_which.pb"
            val sideOpenResult = tensorflowUtils.openSession(sideModelPath)
            LogUtil.d(TAG, "第二个模型(类型检测)开启结果为 $sideOpenResult 面积为:$areaRatio 第一个模型关闭结果为 $close")
            val runSession = tensorflowUtils.runSession(base64, 7)
            LogUtil.d(TAG, "第二个模型运行结果为 $runSession")
            val sideScores = runSession.split(",")
            // The first of four scores above 0.999 picks the class. Any other result length drops
            // the frame without a message.
            if (sideScores.size == 4) {
                //规定可信度
                val index = sideScores.indexOfFirst { it.toFloat() > 0.999 }
                when (index) {
                    -1 -> {
                        cameraview.setMsg("未知类型")
                        return
                    }
                }

                // The camera view is stopped once a class is accepted, so this frame is the one
                // kept.
                cameraview.disableView()
                //保存图片
                val centerPreviewRect =
                    BitmapUtils.getCenterPreviewRect(cameraview, ll_content_aplea, inputFrame)
                val matN = Mat(inputFrame, centerPreviewRect)
                val bitmapN = Bitmap.createBitmap(matN.width(), matN.height(), Bitmap.Config.ARGB_8888)
                Utils.matToBitmap(matN, bitmapN)
                matN.release()
                val currentTimeMillis = System.currentTimeMillis().toString()
                val saveFile = BitmapUtils.saveFile(bitmapN, "$currentTimeMillis.jpg")
                // Index 0 and 1 go to the presenter as "face" or "back". Index 2 and 3 return JSON
                // with the saved path on the UI thread and finish without calling the presenter.
                val side = when (index) {
                    0 -> {//正面
                        "face"
                    }
                    1 -> {//反面
                        "back"
                    }
                    2 -> {//车子
                        val json = "{\"config_str\":\"车子\",\"imgPath\":\"$saveFile\"}"
                        runOnUiThread { onSuccerData(json) }
                        return
                    }
                    3 -> {//白面
                        val json = "{\"config_str\":\"白面\",\"imgPath\":\"$saveFile\"}"
                        runOnUiThread { onSuccerData(json) }
                        return
                    }
                    else -> ""
                }
                this.p.getDrivingCar(saveFile, side)
            }
        } finally {
            //清理资源
            tensorflowUtils.closeSession()
            isRuning = false
            inputFrame.release()
        }
    }

    /**
     * Set for the whole of runMode; marked volatile so other threads see the current value.
     */
    @Volatile
    var isRuning: Boolean = false

    var captRect: Rect? = null
    private fun upBadImgFile(inputFrame: Mat) {
        if (collectNumber >= 1) return
        collectNumber++
        val centerPreviewRect =
            BitmapUtils.getCenterPreviewRect(cameraview, ll_content_aplea, inputFrame)
        val matN = Mat(inputFrame, centerPreviewRect)
        val bitmapN = Bitmap.createBitmap(matN.width(), matN.height(), Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(matN, bitmapN)
        matN.release()
        val saveFile = BitmapUtils.saveFile(bitmapN, "car_driving_bad.jpg")
        // On failure, the postfix decrement tests the old value: from 1 it is not below 0, so the
        // count becomes 0 and a later doubtful frame may upload again.
        AliOssUtils.uploader
            .upImgOssFile(File(saveFile), "carDriving") { success: Boolean ->
                if (!success) collectNumber = if (collectNumber-- < 0) 0 else collectNumber
            }

    }

    /**
     * On the disk IO executor, this creates TensorflowUtils if needed and opens the detection
     * model from externalCacheDir.
     */
    fun modelHaveDone() {
        AppExecutors.getInstance().diskIO().execute {
            //第一个模型
            if (!this::tensorflowUtils.isInitialized) {
                this.tensorflowUtils = TensorflowUtils()
            }
            val modelPath = "${externalCacheDir?.absolutePath}${File.separator}vehicle_detect.pb"
            val openSession = tensorflowUtils.openSession(modelPath)
            LogUtil.d("行驶证模型文件", "初始化结果为: ${openSession}  地址:$modelPath")
        }
    }

    var isCapt = false

    var indexNumber = 0

    /**
     * 初始化
     */
    override fun initData(arg: Bundle?) {
        // OpenCV loading starts first, then the 4000 ms scan-line animation and listeners, then
        // the frame listener; finally the presenter is asked for the "vehicle_ocr_sdk" model.
        initLoadOpenCV()
        startScanAnimation = AnimationUtils.startScanAnimation(iv_scan_line, 4000L)
        //让用户手动拍摄
        btn_capt.setOnClickListener { isCapt = true }


        iv_close.setOnClickListener { finish() }
        tv_example.setOnClickListener {
            FullExampleDialog(context)
                .setImg(R.drawable.garvorix_car_driving_ex).show()
        }
        cameraview.setCvCameraViewListener(matCallback)

        p.getModel("vehicle_ocr_sdk")
    }

    var startScanAnimation: Animation? = null

    /**
     * Both runMode and modelHaveDone check isInitialized before using this.
     */
    lateinit var tensorflowUtils: TensorflowUtils
    /**
     * 反馈数据
     */
    fun onSuccerData(jsonData: String) {
        // The result goes to the GarvoRixMax.carDriving callback if one is set; the activity
        // finishes either way.
        GarvoRixMax.carDriving?.onSuccess(jsonData)
        finish()
    }

    /**
     * 反馈失败
     */
    fun onErrorMsg(errorString: String) {
        // The left button and close finish the activity; the right button repeats the permission
        // request and OpenCV load.
        DialogUtils.showTokenInvalid(context, "错误", errorString, object : DialogUtils.OnClickListener {
            override fun onLeftClick() {
                this@CarDrivingActivity.finish()
            }

            override fun onGightClick() {
                this@CarDrivingActivity.initLoadOpenCV()
            }

            override fun onClose() {
                this@CarDrivingActivity.finish()
            }

        })
    }

    /**
     * 页面销毁
     */
    override fun onDestroy() {
        // The camera view is stopped and the scan animation cancelled so neither outlives the
        // activity.
        super.onDestroy()
        cameraview?.disableView()
        startScanAnimation?.cancel()

        LogUtil.e(TAG, "页面销毁")
    }

    override fun newP(): PCarDrivingActivity {
        return PCarDrivingActivity();
    }
}
