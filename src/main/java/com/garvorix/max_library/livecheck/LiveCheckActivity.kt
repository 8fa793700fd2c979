/*
 * Runs a camera liveness check that first finds a face, then checks that the mouth opens and
 * closes. requestMatResult handles one OpenCV frame. It crops the frame to the preview circle and
 * scores the crop with a TensorFlow face model. If the face is found at a good distance, it runs a
 * key-point model on the face box. It also updates roundView's prompt and counts open-mouth and
 * closed-mouth frames. Once enough of both are counted, verifySuccess passes a copy of the image
 * to presenter p for a real-name or deduction check. Camera permission, OpenCV loading and counter
 * resets all sit in initLoadOpenCV, which the retry dialogs call again together with startTime.
 * The frame-scoped bitmaps, Mat and flags are shared fields, and every call clears them in its
 * finally block.
 */
package com.garvorix.max_library.livecheck

import android.Manifest
import android.graphics.Bitmap
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import com.google.gson.Gson
import com.shargoodata.tf.TensorflowUtils
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseActivity
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.common.SuccessActivity
import com.garvorix.max_library.util.AliOssUtils
import com.garvorix.max_library.util.AppExecutors
import com.garvorix.max_library.util.BitmapUtils
import com.garvorix.max_library.util.DialogUtils
import com.garvorix.max_library.util.LogUtil
import com.garvorix.max_library.view.dialog.MsgShargooDialog
import java.io.File
import kotlinx.android.synthetic.main.activity_live_check.*
import org.json.JSONObject
import org.opencv.android.BaseLoaderCallback
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.Rect

class LiveCheckActivity : BaseActivity<PLiveCheck>() {

    private val TAG = "LiveCheckActivity=="
    private var name: String? = ""
    private var idno: String? = ""


    internal var modeIsDone = false
    /**
     * Frame counters for the mouth test: ratios above 0.52 add to mouthOpen and ratios below 0.45
     * add to mouthClose. Both are reset to zero each time permissions are granted in
     * initLoadOpenCV.
     */
    var mouthOpen = 0
    var mouthClose = 0


    /**
     * Per-frame images, held as fields so that the finally block in requestMatResult can recycle
     * them and set them to null on every exit path.
     */
    var bitmap: Bitmap? = null
    var saveMat: Mat? = null
    var newMinImg: Bitmap? = null
    var mouthBitmap: Bitmap? = null
    var mouthImg: Bitmap? = null
    /**
     * Computed from the first frame only and reused afterwards, so later frames are assumed to
     * share that frame size and view layout.
     */
    var previewRect: Rect? = null
    internal var isCapture = false
    private var imageFacePath = ""

    /**
     * 人脸检测：如果符合条件，则启动关键点分析模型
     */
    @Volatile
    var isChackFace = false

    /**
     * Set true only once a face passes the score and distance checks; the finally block clears
     * both flags after each frame.
     */
    @Volatile
    var isChackMouth = false
    /**
     * Overall 120-second timeout from startTime; its expiry handling is in
     * LiveCheckActivityStartTimeClosure.
     */
    private var tiemOut: CountDownTimer? = null
    /**
     * The 3.5-second on-screen countdown started after permissions are granted.
     */
    internal var downAnmit: CountDownTimer? = null
    override fun getLayoutId(): Int {
        return R.layout.activity_live_check
    }

    override fun initData(savedInstanceState: Bundle?) {
        // A blank name later sends verifySuccess down the deduction path instead of real-name
        // auth.
        name = intent.getStringExtra("name")
        idno = intent.getStringExtra("idno")

        text_close.setOnClickListener {
            finish()
        }
        startTime()
        initLoadOpenCV()
        btn_capat.setOnClickListener {
            isCapture = true
        }

        /**
         * 使人脸模型保持初始化
         */
        p.getModel("live_detection_sdk")
        cameraview.setCvCameraViewListener(matCallbackWeak)
    }

    override fun newP(): PLiveCheck {
        return PLiveCheck()
    }

    private val mLoaderCallbackWeak = object : BaseLoaderCallback(this) {
        // Only SUCCESS enables the camera view; any other status just goes to the base handler.
        override fun onManagerConnected(status: Int) {
            when (status) {
                LoaderCallbackInterface.SUCCESS -> {
                    with(cameraview) {
                        setFocusable(true)
                        setCameraPermissionGranted()
                        enableView()
                    }
                }
            }
            super.onManagerConnected(status)
        }
    }

    internal fun initLoadOpenCV() {
        // The success lambda runs only if all three permissions are granted; refusal finishes the
        // activity.
        requestPermissionsBase({
            // If initDebug loads OpenCV in-process, the callback is invoked directly; otherwise
            // initAsync loads it and reports back through the same callback.
            if (!OpenCVLoader.initDebug()) {
                LogUtil.d(TAG, "初始化opencv")
                OpenCVLoader.initAsync(
                        "3.4.11",
                        applicationContext,
                        mLoaderCallbackWeak)
            } else {
                LogUtil.d(TAG, "再次启动opencv")
                mLoaderCallbackWeak.onManagerConnected(LoaderCallbackInterface.SUCCESS)
            }
            frame_index = 0
            mouthOpen = 0
            mouthClose = 0
            startcountDownAnmit()
        }, { finish() }, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /**
     * 图片信息类比对人脸
     */
    private val matCallbackWeak = LiveCheckActivityMatCallbackWeakClosure(this)


    /**
     * tensorFlow 处理工具
     */
    var tensorflowUtils: TensorflowUtils
                = TensorflowUtils()

    /**
     * 开始校验计时器
     */
    internal fun startTime() {
        // Cancelling first keeps a retry from leaving two timers running at once.
        tiemOut?.cancel()
        tiemOut = startDonwTime(120.0f, LiveCheckActivityStartTimeClosure(this))
    }

    @Volatile
    var collectNumber = 0

    /**
     * Saves at most one low-confidence frame; it uploads the current bitmap field, not the mat
     * argument.
     */
    private fun upBadImgFile(mat: Mat) {
        if (collectNumber >= 1) return
        collectNumber++
        val file = BitmapUtils.saveFile(bitmap, "face_bad.jpg")

        AliOssUtils.upImgOssFile(File(file), "living") { isSuccess ->
            if (!isSuccess) {
                // Post-decrement compares the old value: with collectNumber at 1, the expression
                // tests 1 < 0, which is false, and assigns the already-decremented 0, so a failed
                // upload allows another try.
                collectNumber = if (collectNumber-- < 0) 0 else collectNumber
            }
        }
    }

    var frame_index = 0

    /**
     * Each early return still passes through finally, which frees this frame's images and closes
     * the model session.
     */
    internal fun requestMatResult(mat: Mat) {
        val startTime = System.currentTimeMillis()

        try {
            /**
             * 1. 加载模型
             */
            val faceModelName = "face_detect.pb"
            val faceModelPath = "${externalCacheDir?.absolutePath}${File.separator}${faceModelName}"
            LogUtil.d(TAG, "初始化人脸检测模型地址: ${faceModelPath}")

            val result = tensorflowUtils.openSession(faceModelPath)
            LogUtil.d(TAG, "初始化人脸检测模型结果: ${result} ")

            /**
             * 2. 改变区域并且转base64.
             *
             * o--------------------------->x宽度
             * |  P1(x1,y1)
             * | ^
             * | |       ^   X(目标)
             * | |高度   |
             * | |______>
             * |      宽度
             * y高度
             */
            //应用人像页面位置来截图

            if (previewRect == null) {
                // Limits analysis to the part of the frame under the round overlay.
                previewRect = BitmapUtils.getCenterPreviewRect(cameraview, roundView, mat)
            }
            val previewWidth = previewRect!!.width
            val previewHeight = previewRect!!.height
            bitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888)
            // A submatrix over the original frame; the bitmap must match its size, which is why it
            // is created from previewRect's dimensions.
            saveMat = Mat(mat, previewRect)
            Utils.matToBitmap(saveMat, bitmap)

            newMinImg = Bitmap.createScaledBitmap(bitmap!!, 256, 256, true)
            val base64Img = BitmapUtils.bitmapToBase64(newMinImg)
            /**
             *             返回人脸检测分数
             */

            val message = tensorflowUtils.runSession(base64Img, 5)

            // The face model's reply is expected as five comma-separated floats; a non-numeric
            // token makes toFloat throw out of this method after finally runs.
            val messArry = message.split(",")
            LogUtil.d(TAG, "接收到的数据为: ${message}")
            if (messArry.size != 5) {
                LogUtil.d(TAG, "返回数据格式不正确")
                return

            }
            val data = FloatArray(messArry.size)
            for (i in messArry.indices) {
                data[i] = messArry[i].toFloat()
            }
            // Scores below 0.95 count as no face; only scores strictly between 0.75 and 0.85, for
            // example 0.8, also trigger the one-time upload.
            if (data[0] < 0.95) {
                LogUtil.d(TAG, "未发现人脸")
                roundView.msg = "未检测到人脸"
                if (data[0] < 0.85 && data[0] > 0.75) {
                    upBadImgFile(mat)
                }
                return
            }
            // data[3] and data[4] are the box width and height as fractions of the preview. Both
            // below 0.5 means too far and either above 0.7 means too close, so a box of 0.6 by 0.4
            // passes.
            if (data[3] < 0.5 && data[4] < 0.5) {
                LogUtil.d(TAG, "脸部占比不够")
                roundView.msg = "请靠近一点"
                return
            }
            if (data[3] > 0.7 || data[4] > 0.7) {
                LogUtil.d(TAG, "太靠前了")
                roundView.msg = "请远离一点"
                return
            }

            isChackMouth = true
            isChackFace = false
            /**
             * 检测人脸结束，查询关键点
             */
            val closeSession = tensorflowUtils.closeSession()
            roundView.msg = "请缓慢张嘴"
            val keyPointModelName = "face_keypoint.pb"
            val keyPointModelPath = "${externalCacheDir?.absolutePath}${File.separator}${keyPointModelName}"
            val keyPointModelResult = tensorflowUtils.openSession(keyPointModelPath)
            LogUtil.d(TAG, "初始化脸部关键点模型地址: ${keyPointModelPath}" + "  结果为:" + keyPointModelResult + "  上个模型的关闭情况" + closeSession)

            // Any non-zero open result is treated as failure.
            if (keyPointModelResult != 0) {
                LogUtil.d(TAG, "脸部关键点模型初始化失败: ${keyPointModelResult}")
                isChackMouth = false
                return
            }


            // Fractions are scaled to pixels. With a 400-pixel-wide preview, data[1]=0.2 and
            // data[3]=0.6 give minX=80 and w=240, so x1=320, which lies inside the crop.
            val minX = (data[1] * previewRect!!.width)
            val minY = (data[2] * previewRect!!.height)

            val w = (data[3] * previewRect!!.width)
            val h = (data[4] * previewRect!!.height)

            val x1 = minX + w
            // Rejects boxes that extend past the crop, because building the submatrix with such a
            // box would fail.
            if (x1 > saveMat!!.width()
            ) {
                LogUtil.d(TAG, "截取区域超出原图区域,认为这帧不合格")
                return
            }
            val y1 = minY + h

            if (y1 > saveMat!!.height()
            ) {
                LogUtil.d(TAG, "截取区域超出原图区域,认为这帧不合格")
                return
            }
            val mouthLeft = minX.toInt()
            val mouthTop = minY.toInt()
            val mouthWidth = w.toInt()
            val mouthHeight = h.toInt()

            val mouthRect = Rect(mouthLeft, mouthTop, mouthWidth, mouthHeight)

            mouthBitmap = Bitmap.createBitmap(mouthWidth, mouthHeight, Bitmap.Config.ARGB_8888)
            val mouthMat = Mat(saveMat, mouthRect)
            Utils.matToBitmap(mouthMat, mouthBitmap)
            mouthMat.release()
            mouthImg = Bitmap.createScaledBitmap(mouthBitmap!!, 128, 128, true)
            val keyPointMessage = tensorflowUtils.runSession(BitmapUtils.bitmapToBase64(mouthImg), 6)
            LogUtil.d(TAG, "脸部关键点结果: ${keyPointMessage}")

            val keyPointValues = keyPointMessage.split(",")
            // The key-point model must return exactly 24 numbers for indices 16 to 23 below to
            // exist.
            if (keyPointValues.size != 24) {
                LogUtil.d(TAG, "脸部关键点结果不符合: ${keyPointMessage}")
                return
            }
            val keyPoints = FloatArray(keyPointValues.size)
            for (i in keyPointValues.indices) {
                keyPoints[i] = keyPointValues[i].toFloat()
            }

            /**
             * 嘴巴张开幅度
             */
            val mouthOpenRatio = (keyPoints[19] - keyPoints[23]) / (keyPoints[20] - keyPoints[16])
            if (mouthOpenRatio > 0.52) {
                mouthOpen++
            }
            if (mouthOpenRatio < 0.45) {
                mouthClose++
            }
            LogUtil.d(TAG, "嘴巴张开幅度为: ${mouthOpenRatio}  张开次数为: ${mouthOpen}  闭嘴次数为:${mouthClose}")

            // A copy is passed on because the finally block recycles bitmap straight after this
            // frame.
            if (mouthOpen >= 2 && mouthClose >= 1) {
                cameraview.disableView()
                val clone = bitmap!!.copy(Bitmap.Config.ARGB_8888, true)
                verifySuccess(clone)
            }

            val endTime = System.currentTimeMillis()
            val usTime = endTime - startTime
            LogUtil.e(TAG, "本次运行耗时: ${usTime / 1000} 秒 ${usTime} 毫秒")
        } finally {
            mouthImg?.recycle()
            mouthImg = null

            mouthBitmap?.recycle()
            mouthBitmap = null

            newMinImg?.recycle()
            newMinImg = null

            bitmap?.recycle()
            bitmap = null

            saveMat?.release()
            saveMat = null

            tensorflowUtils.closeSession()
            LogUtil.d(TAG, "页面finally代码块")
            isChackFace = false
            isChackMouth = false
            LogUtil.d(TAG, "资源释放完毕")
        }
    }

    fun modelHaveDone() {
        modeIsDone = true
    }

    /**
     * A blank name shows loading and calls deductionFace. Otherwise realAuth runs, and it requires
     * idno to be non-null or the !! throws.
     */
    fun verifySuccess(image: Bitmap) {
        LogUtil.i(TAG, "活体检测通过！")
        cameraview.disableView()
        if (name.isNullOrBlank()) {
            showLoading()
            p?.deductionFace(image)
        } else {
            p?.realAuth(image, idno!!, name!!)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the preview and frees the camera before the timers are cancelled.
        if (cameraview != null) {
            cameraview.disableView()
            cameraview.releaseCamera()
        }

        tiemOut?.cancel()
        tiemOut = null

        downAnmit?.cancel()
        downAnmit = null

        AppExecutors.getInstance().shutdownNetWork()
    }


    private fun startcountDownAnmit() {
        tv_countdown.visibility = View.VISIBLE
        tv_aplea.visibility = View.VISIBLE
        downAnmit = startDonwTime(3.5f) { time: Long, isFinish: Boolean ->
            if (isFinish) {
                tv_countdown.visibility = View.GONE
                tv_aplea.visibility = View.GONE
                downAnmit?.cancel()
                return@startDonwTime
            }
            // Shows whole seconds left; for example, 2700 ms remaining displays 2.
            tv_countdown.text = (time / 1000).toString()
        }
    }

    /****************************************接入活体检测时所要的SDK需要实现的方法***************************************************************/

    fun authSuccess(image: Bitmap) {
        // Saves the image under a time-stamped name and passes its path, together with name and
        // idNo, to SuccessActivity as a JSON string.
        val jsonObject = JSONObject()
        jsonObject.put("image", BitmapUtils.saveFile(image, "facr_${System.currentTimeMillis()}" + ".jpg"))
        jsonObject.put("success", true)
        jsonObject.put("name", name)
        jsonObject.put("idNo", idno)


        SuccessActivity.open(0,
                "身份认证",
                "认证成功",
                "恭喜你,完成了身份认证",
                jsonObject.toString())
        finish()
    }

    fun deductionSuccess(image: Bitmap, json: String) {
        stopLoading()
        // The success flag from the parsed reply picks between the result screen and a retry
        // dialog.
        val resultBean = Gson().fromJson(json, DeductionResDataBean::class.java)
        if (resultBean.success) {
            // The saved path is kept in imageFacePath and sent as the image field of the result
            // JSON.
            imageFacePath = BitmapUtils.saveFile(image, "facr_${System.currentTimeMillis()}" + ".jpg")
            val jsonObject = JSONObject()
            jsonObject.put("image", imageFacePath)
            jsonObject.put("success", true)
            SuccessActivity.open(0,
                    "活体检测",
                    "检测成功",
                    "恭喜你,完成了活体检测",
                    jsonObject.toString())
            finish()
        } else {
            // Retry reruns the permission and OpenCV flow, which resets the mouth counters, and
            // restarts the 120-second timer. Cancel finishes the activity.
            MsgShargooDialog.MsgBuild(this).setCancelable_2(false)
                    .setTitle_2(resultBean.message)
                    .setYesListener("重试") {
                        initLoadOpenCV()
                        startTime()
                    }
                    .setCancelListener {
                        finish()
                    }
                    .show()
        }
    }

    /**
     * 抵用失败
     */
    fun deductionError(error: String) {
        // Uses the same retry flow as a failed deduction, but the error text itself is not shown.
        MsgShargooDialog.MsgBuild(this).setCancelable_2(false)
                .setTitle_2("扣费失败")
                .setYesListener("重试") {
                    initLoadOpenCV()
                    startTime()
                }
                .setCancelListener {
                    finish()
                }
                .show()
    }



    fun idAndFaceError(code: Int, message: String) {
        // Every button closes this screen; the right button also starts the ID verification flow.
        DialogUtils
                .showTokenInvalid(context, "身份认证失败", message,
                        object : DialogUtils.OnClickListener {
                            override fun onLeftClick() {
                                finish()
                            }

                            override fun onClose() {
                                finish()
                            }

                            override fun onGightClick() {
                                finish()
                                GarvoRixMax.startIdVerify()

                            }
                        })

    }
}
