/*
 * Runs a camera screen that looks for the four corners of a document in each preview frame and,
 * once all four are recognized in the same frame, captures the framed region for text recognition.
 * After camera and storage permissions pass, OpenCV is loaded and mLoaderCallback enables
 * cameraview. modelHaveDone opens a TensorFlow session; handlePreviewFrame then crops four corner
 * patches through reSizeMat and classifies each one. When all four match, imgJumpNext saves the
 * region, stops the camera and calls p?.getOcrNo. queryResultSuccess and onOcrError end the flow
 * by reporting to the listener from GarvoRixMax.getMVRC().
 */
package com.garvorix.max_library.carverify

import android.Manifest
import android.animation.AnimatorSet
import android.graphics.Bitmap
import android.os.Bundle
import android.util.TypedValue
import android.view.WindowManager

import com.google.gson.Gson
import com.shargoodata.tf.TensorflowUtils
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseActivity
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.util.AliOssUtils
import com.garvorix.max_library.util.AppExecutors
import com.garvorix.max_library.util.BitmapUtils
import com.garvorix.max_library.util.DialogUtils
import com.garvorix.max_library.util.LogUtil
import com.garvorix.max_library.util.PermissionsUtils
import com.garvorix.max_library.view.dialog.FullExampleDialog

import java.io.File

import kotlinx.android.synthetic.main.activity_car_id_scan.*

import org.opencv.android.BaseLoaderCallback
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.Rect

class CarIdScanActivity : BaseActivity<PCarIdScan>() {

    val TAG = "CarIdScanActivity=="
    /**
     * Stays empty until the background task in modelHaveDone runs, and handlePreviewFrame skips
     * every frame while it is empty.
     */
    var modelCode = ""
    var infoImagePath = ""
    var downCapture = false
    lateinit var tensorflowUtils: TensorflowUtils
    var modeIsDone = false
    /**
     * Preview region in frame coordinates, computed once by whichever of reSizeMat or imgJumpNext
     * runs first, then reused for both the corner crops and the final capture.
     */
    lateinit var saveRect: Rect

    //四个角的裁剪区域
    lateinit var rect1: Rect
    lateinit var rect2: Rect
    lateinit var rect3: Rect
    lateinit var rect4: Rect

    /**
     * Set back to 0 whenever handlePreviewFrame returns, including its early return.
     */
    @Volatile
    var frame_index = 0

    @Volatile
    var isRunOver = true

    /**
     * Per-corner counters, indexed top-left, top-right, bottom-left, bottom-right, that allow one
     * upload of an uncertain crop per corner for this activity instance.
     */
    @Volatile
    var collectNumber0 = 0

    @Volatile
    var collectNumber1 = 0

    @Volatile
    var collectNumber2 = 0

    @Volatile
    var collectNumber3 = 0


    var animatorSet: AnimatorSet? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onCreate(savedInstanceState)
        initLoadOpenCV()

    }


    /**
     * 加载OpenCV
     */
    private fun initLoadOpenCV() {
        // Both outcomes are final: granting starts OpenCV loading, and denying closes the screen.
        requestPermissionsBase(object : PermissionsUtils.IPermissionsResult {
            override fun passPermissons() {
                // initDebug tries the bundled native library first, and only if that fails is
                // OpenCV loaded asynchronously; both paths end in mLoaderCallback.
                if (!OpenCVLoader.initDebug()) {
                    OpenCVLoader.initAsync(
                        "3.4.11",
                        applicationContext, mLoaderCallback
                    );
                } else {
                    mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
                }
            }

            override fun forbitPermissons() {
                finish()
            }

        }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /**
     * Only SUCCESS is handled, so any other status leaves the camera view disabled and is not
     * passed to the base callback.
     */
    internal var mLoaderCallback: BaseLoaderCallback = object : BaseLoaderCallback(this) {
        override fun onManagerConnected(status: Int) {
            when (status) {
                LoaderCallbackInterface.SUCCESS -> {// 加载成功
                    super.onManagerConnected(status);
                    //设置视图可获取焦点
                    cameraview.setFocusable(true)
                    //设置Camera权限通过
                    cameraview.setCameraPermissionGranted()
                    //启用view
                    cameraview.enableView()

                }
            }
        }
    };
    /**
     * Opencv 回调识别识别
     */
    private var matCallback = CarIdScanActivityMatCallbackClosure(this)


    override fun newP(): PCarIdScan {
        return PCarIdScan()
    }


    override fun getLayoutId(): Int = R.layout.activity_car_id_scan

    override fun initData(savedInstanceState: Bundle?) {
        img_close.setOnClickListener { view ->
            finish()
        }

        tv_capture.setOnClickListener { downCapture = true }

        tv_example.setOnClickListener { FullExampleDialog(context).setImg(R.drawable.garvorix_car_ocr_ex).show() }

        //设置相机帧回调
        cameraview.setCvCameraViewListener(matCallback)

//模型加载
        p?.getModel("vrc_ocr")

    }

    /**
     * 获取到模型
     */
    fun modelHaveDone(path: String?, code: String) {
        // A null or empty path is ignored, leaving modelCode empty so frames keep being skipped.
        if (null == path || path.isEmpty()) {
            return
        }
        AppExecutors.getInstance().diskIO().execute {
            modelCode = code
            // The helper is created only once, so a repeated call opens a new session on the same
            // instance.
            if (!this@CarIdScanActivity::tensorflowUtils.isInitialized) {
                tensorflowUtils = TensorflowUtils();
            }
            tensorflowUtils.openSession(path)

            // Set only after openSession has returned.
            modeIsDone = true
        }


    }


    /**
     * 每一帧数据处理视图
     */
    //为了减少标签，在这把标签为0的图片都也存储到本地
    fun handlePreviewFrame(mat: Mat) {
        if (modelCode.isEmpty()) {
            frame_index = 0
            return
        }

        val arrayList = reSizeMat(mat)
        // Clears all highlights first, so a highlight shows only corners matched in this frame.
        rd_round.setSelectCornerBox(false, false, false, false)
        //num 为当前角的序号，matchNum 为已匹配的角数
        var num = 0
        var matchNum = 0
        var isLeftTop = false
        var isRightTop = false
        var isLeftBottom = false
        var isRightBottom = false
        for (dataMat in arrayList) {
            val bmp = Bitmap.createBitmap(
                dataMat.width(),
                dataMat.height(),
                Bitmap.Config.ARGB_8888
            )
            Utils.matToBitmap(dataMat, bmp)
            // The classifier gets a 100x100 copy, while the full-size bmp is the one saved for
            // upload.
            val scaledBitmap = Bitmap.createScaledBitmap(bmp, 100, 100, true)
            val img64 = BitmapUtils.bitmapToBase64(scaledBitmap)
            //调用函数
            val result = tensorflowUtils.runSession(img64, 1)
            // The result must be exactly two comma-separated scores; any other count skips the
            // corner, but num still advances at the end of the loop.
            val cornerScores = result.split(",")

            LogUtil.d("绿本模型", result)
            if (cornerScores.size == 2) {
                // For example, "0.2,0.8" counts as a match because the second score is larger.
                if (cornerScores[1].toFloat() > cornerScores[0].toFloat()) {
                    //左上角
                    when (num) {
                        0 -> isLeftTop = true //左上角
                        1 -> isRightTop = true //右上角
                        2 -> isLeftBottom = true //左下角
                        3 -> isRightBottom = true //右下角
                    }
                    rd_round.setSelectCornerBox(
                        isLeftTop,
                        isRightTop,
                        isLeftBottom,
                        isRightBottom
                    )

                    // matchNum counts only within this frame, so reaching 4 means every corner
                    // matched in the same frame.
                    val s = "当前匹配角数:${++matchNum}"

                    if (matchNum == 4) {
                        imgJumpNext(mat)
                    }


                } else {
                    //  00 可能需要收集的数据
                    if (cornerScores[1].toFloat() < 0.3) {
                        // Each continue increments num itself because it skips the increment at
                        // the end of the loop, and num must stay equal to the crop's position in
                        // arrayList.
                        num++
                        continue
                    }
                    when (num) {
                        0 -> {
                            //左上角
                            //进行收集次数判定---
                            if (collectNumber0 >= 1) {
                                num++
                                continue
                            } else {
                                collectNumber0++
                            }

                        } //左上角
                        1 -> {
                            //与上面重复
                            if (collectNumber1 >= 1) {
                                num++
                                continue
                            } else {
                                collectNumber1++
                            }
                        } //右上角
                        2 -> {
                            //左下角
                            if (collectNumber2 >= 1) {
                                num++
                                continue
                            } else {
                                collectNumber2++
                            }

                        } //左下角
                        3 -> {
                            //右下角
                            if (collectNumber3 >= 1) {
                                num++
                                continue
                            } else {
                                collectNumber3++
                            }
                        } //右下角
                    }

                    //----上传OSS----
                    val value = BitmapUtils.saveFile(bmp, "car_id_ocr_bad_$num.jpg")
                    // The file name holds only the corner index, so any later save for the same
                    // corner would reuse it.
                    AliOssUtils.uploader.upImgOssFile(
                        File(value),
                        "carOcr",
                        CarIdScanActivityHandlePreviewFrameClosure
                    )
                }
            }
            num++

        }
        // Releases only the cropped headers, not mat itself, after imgJumpNext has already used
        // it.
        arrayList.forEach { it.release() }

        frame_index = 0
    }

    //rgb跳到下一个图片
    fun imgJumpNext(imgMat: Mat) {
        if (!this::saveRect.isInitialized) {
            saveRect = BitmapUtils.getPreviewRect(cameraview, imgMat)
        }
        val bitmap = Bitmap.createBitmap(saveRect.width,
                saveRect.height,
                Bitmap.Config.ARGB_8888)


        // Mat(imgMat, saveRect) is a view into the frame, and matToBitmap copies its pixels into
        // bitmap.
        Utils.matToBitmap(Mat(imgMat, saveRect), bitmap)
        this.infoImagePath = BitmapUtils.saveFile(bitmap, "${System.currentTimeMillis()}.jpg")

        // Disabling the camera view stops the preview, so no further frame can trigger a second
        // capture.
        runOnUiThread(object : Runnable {
            override fun run() {
                img_carinfo.setImageBitmap(bitmap)
                cameraview.disableView()
            }
        })
        reSizeMat(imgMat)

        //同步过程
        showLoading()
        p?.getOcrNo("vrc_ocr_sdk", GarvoRixMax.getPlatformNo(),
                File(infoImagePath), "0")



    }

    /**
     * 裁剪出预览区域四个角的Mat
     */
    private fun reSizeMat(imgMat: Mat): List<Mat> {
        LogUtil.i(TAG, "数据的大小为:w=" + imgMat.width() + " h=" + imgMat.height())
        LogUtil.i(TAG, "显示的大小为:w=" + cameraview.width + " h=" + cameraview.height)


        var wl = 60
        var hl = 60
        //计算左右上下四角坐标比例，进行4张图的裁剪
        val list = ArrayList<Mat>()

        // All four rects are computed once and reused, even if later frames have a different size.
        if (!this::rect1.isInitialized || !this::rect2.isInitialized || !this::rect3.isInitialized || !this::rect4.isInitialized) {
            LogUtil.d(TAG, "初始化完成")

            // Corner size is 60dp converted to pixels, for example 180 px at a density of 3.
            wl = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f, resources.displayMetrics).toInt()

            hl = wl
            val dx: Int
            val dy: Int
            val ww: Int
            val hh: Int
            if (!this::saveRect.isInitialized) {
                saveRect = BitmapUtils.getPreviewRect(cameraview, imgMat)
            }
            dx = saveRect.x
            dy = saveRect.y
            ww = saveRect.width
            hh = saveRect.height


            // With saveRect (100, 200, 800, 500) and 180 px corners, the four rects start at
            // (100,200), (720,200), (100,520) and (720,520).
            rect1 = Rect(dx, dy, wl, hl)
            rect2 = Rect(dx + ww - wl, dy, wl, hl)
            rect3 = Rect(dx, dy + hh - hl, wl, hl)
            rect4 = Rect(dx + ww - wl, dy + hh - hl, wl, hl)


        }

        // The order must match the num indices in handlePreviewFrame, and each rect must lie
        // inside imgMat for Mat(imgMat, rect) to succeed.
        list.add(Mat(imgMat, rect1))
        list.add(Mat(imgMat, rect2))
        list.add(Mat(imgMat, rect3))
        list.add(Mat(imgMat, rect4))

        return list
    }

    override fun onDestroy() {
        super.onDestroy()
        // The camera is both disabled and released so it is freed when the activity closes.
        if (null != cameraview) {
            cameraview.disableView()
            cameraview.releaseCamera()

        }
        //如果初始化了
        if (this::tensorflowUtils.isInitialized) {
            // Closed only if modelHaveDone ever created the helper.
            val closeSession = tensorflowUtils.closeSession()
            LogUtil.d(TAG, "释放模型资源$closeSession")
        }


    }

    fun onOcrError(errorCode: String, errorMsg: String) {
        stopLoading()
        DialogUtils.showTokenInvalid(context, "错误", errorMsg, object : DialogUtils.OnClickListener {
            override fun onLeftClick() {
                finish()
                val greenListener = GarvoRixMax.getMVRC()
                // errorCode is parsed with toInt, so it must be numeric text.
                if (null != greenListener) greenListener.onError(errorCode.toInt(), errorMsg)


            }

            override fun onGightClick() {
                // A retry repeats the permission check and OpenCV load, which enables the camera
                // view again after imgJumpNext disabled it.
                initLoadOpenCV()

            }

            override fun onClose() {
                // Closing the dialog finishes the screen without notifying the listener.
                finish()
            }


        })
    }

    fun queryResultSuccess(data: Data) {
        stopLoading()
        // Adds the path of the saved capture to the returned data.
        data.imgPath = infoImagePath
        val greenListener = GarvoRixMax.getMVRC()
        // With no listener, the result is dropped, but the activity still finishes.
        if (null != greenListener) {
            val json = Gson().toJson(data)
            greenListener.onSuccess(json)
        }
        finish()


    }





}
