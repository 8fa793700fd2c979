/*
 * Scans a VIN on an OpenCV camera preview, which starts once the camera and storage permissions
 * are granted and the OpenCV library is loaded. Tapping capture only raises a volatile flag. The
 * next frame callback clears it, rotates that frame and hands it to a disk IO thread, which crops
 * the part under iv_round, saves it as JPEG, stops the preview and asks the presenter to recognize
 * the file. Results return through succerData, which tags them type 1 with the image path, and
 * errors return through onErrorData. Manual input instead reports type 2 with no image. A
 * TensorFlow session is opened in the background when modelHaveDone gets a model path, and it is
 * closed in onDestroy.
 */
package com.garvorix.max_library.car_vin

import android.Manifest
import android.graphics.Bitmap
import android.os.Bundle
import com.shargoodata.tf.TensorflowUtils
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseActivity
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.util.AppExecutors
import com.garvorix.max_library.util.BitmapUtils
import com.garvorix.max_library.util.LogUtil
import com.garvorix.max_library.util.PermissionsUtils
import com.garvorix.max_library.view.dialog.MsgShargooDialog
import kotlinx.android.synthetic.main.activity_car_vin.*
import org.json.JSONObject
import org.opencv.android.BaseLoaderCallback
import org.opencv.android.CameraBridgeViewBase
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat

/**
 * VIN码扫描: 拍下框内的VIN码上传识别, 也可选择手动输入
 */
class CarVinActivity : BaseActivity<PCarVinActivity>() {

    private val TAG = "CarVinActivity"

    //VIN码图片保存的路径
    private var vinImagePath = ""

    @Volatile
    var downCapture = false

    /**
     * Assigned only in modelHaveDone, so onDestroy checks isInitialized, because no model path may
     * ever arrive.
     */
    internal lateinit var tensorflowUtils: TensorflowUtils

    //首先判断是否初始化OPENCV成功
    private val mLoaderCallback: BaseLoaderCallback = object : BaseLoaderCallback(this) {
        override fun onManagerConnected(status: Int) {
            when (status) {
                // Only SUCCESS enables the camera view; any other status leaves the preview off.
                LoaderCallbackInterface.SUCCESS -> {
                    camera.isFocusable = true
                    camera.setCameraPermissionGranted()
                    camera.enableView()
                    super.onManagerConnected(status)
                }
            }
        }
    }

    private val matCallback = object : CameraBridgeViewBase.CvCameraViewListener2 {
        override fun onCameraViewStarted(width: Int, height: Int) {
        }

        override fun onCameraViewStopped() {
        }

        override fun onCameraFrame(inputFrame: CameraBridgeViewBase.CvCameraViewFrame?): Mat {
            // A null frame yields an empty Mat, so the view still gets a return value.
            val mRgba = inputFrame?.rgba() ?: return Mat()
            if (downCapture) {
                downCapture = false
                // The rotated copy belongs to the background task, and imgJumpNext releases it.
                // mRgba is returned to the view and is not released here.
                val temp = Mat()
                // Rotating swaps width and height, so a 1280x720 frame becomes 720x1280.
                Core.rotate(mRgba, temp, Core.ROTATE_90_CLOCKWISE)
                AppExecutors.getInstance().diskIO().execute {
                    imgJumpNext(temp)
                }
            }
            return mRgba
        }
    }

    /**
     * 截取VIN码图片保存并获取识别结果
     */
    internal fun imgJumpNext(mat: Mat) {
        // Maps iv_round's on-screen bounds onto the rotated Mat, clamped to the Mat's size.
        val rect = BitmapUtils.getCenterPreviewRect(camera, iv_round, mat)
        val vinBitmap = Bitmap.createBitmap(rect.width, rect.height, Bitmap.Config.ARGB_8888)
        // The submatrix shares the parent's pixels. It is copied into vinBitmap first and released
        // before its parent.
        val rectMat = Mat(mat, rect)
        Utils.matToBitmap(rectMat, vinBitmap)
        rectMat.release()
        mat.release()
        // The current millis in the name makes each capture a new file under saveimg.
        vinImagePath = BitmapUtils.saveFile(vinBitmap, "car_vin_" + System.currentTimeMillis() + ".jpg")
        // Frames stop while recognition runs; the retry in onErrorData restarts them through
        // initLoadOpenCV.
        camera.disableView()
        getP().getVinData(vinImagePath)
    }

    /**
     * 初始化加载Opencv模型库
     */
    private fun initLoadOpenCV() {
        requestPermissionsBase(object : PermissionsUtils.IPermissionsResult {
            override fun passPermissons() {
                // initDebug tries the bundled native library first, and only if that fails does
                // initAsync load it through the OpenCV Manager. Either way, mLoaderCallback
                // receives the status.
                if (!OpenCVLoader.initDebug()) {
                    OpenCVLoader.initAsync("3.4.11", applicationContext, mLoaderCallback)
                } else {
                    // The library is already loaded in process, so the callback is invoked
                    // directly.
                    mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS)
                }
            }

            // Denying any of the three permissions closes the screen.
            override fun forbitPermissons() {
                finish()
            }
        }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_car_vin
    }

    override fun newP(): PCarVinActivity {
        return PCarVinActivity()
    }

    override fun initData(savedInstanceState: Bundle?) {
        // The listener is attached before initLoadOpenCV enables the view, so the first frame
        // already reaches matCallback.
        camera.setCvCameraViewListener(matCallback)
        initLoadOpenCV()

        iv_close.setOnClickListener {
            finish()
        }
        btn_capat.setOnClickListener {
            downCapture = true
        }
        //手动输入
        tv_input.setOnClickListener {
            MsgShargooDialog.MsgBuild(this)
                .setCancelable_2(true)
                .setTitle_2("确定手动输入?")
                .setCancelListener("取消") {
                    it.dismiss()
                }
                .setYesListener("确定") {
                    it.dismiss()
                    // Manual entry reports only type 2, with no image or recognized fields, and
                    // then closes.
                    val jsonObject = JSONObject()
                    jsonObject.put("type", "2")
                    GarvoRixMax.carVinLinstener?.onSuccess(jsonObject.toString())
                    finish()
                }.show()
        }
    }

    /**
     * 模型就绪后在后台加载模型
     */
    fun modelHaveDone(path: String?, code: String) {
        // A null or empty path means there is no model, so nothing is loaded.
        if (path.isNullOrEmpty()) return
        AppExecutors.getInstance().diskIO().execute {
            // One TensorflowUtils is reused across calls, and each call opens a session for its
            // path on the disk IO thread.
            if (!::tensorflowUtils.isInitialized) tensorflowUtils = TensorflowUtils()
            val result = tensorflowUtils.openSession(path)
            LogUtil.d(TAG, "模型$code 初始化结果为: $result")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (::tensorflowUtils.isInitialized) tensorflowUtils.closeSession()
        camera.releaseCamera()
    }

    /**
     * The dialog cannot be cancelled. Cancel closes the screen, and retry reruns the permission
     * check and OpenCV setup, which re-enables the preview.
     */
    fun onErrorData(errorcode: String, errorMsg: String) {
        MsgShargooDialog.MsgBuild(this)
            .setCancelable_2(false)
            .setTitle_2(errorMsg)
            .setCancelListener("取消") {
                it.dismiss()
                finish()
            }
            .setYesListener("重试") {
                it.dismiss()
                initLoadOpenCV()
            }.show()
    }

    /**
     * 将JSON数据往前传回去，然后关闭这个界面
     */
    fun succerData(jsonData: String) {
        // jsonData must be JSON object text, or the JSONObject constructor throws. For example,
        // {"a":"x"} becomes {"a":"x","type":"1","img":"<saved path>"}.
        val succJson = JSONObject(jsonData).put("type", "1").put("img", vinImagePath)
        GarvoRixMax.carVinLinstener?.onSuccess(succJson.toString())
        finish()
    }
}
