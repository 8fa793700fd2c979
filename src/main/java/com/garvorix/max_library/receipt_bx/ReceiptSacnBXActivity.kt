/*
 * Drives a receipt-capture camera screen. Each candidate frame is cropped to captRect and either
 * checked by a detection model in imgJumpNext or taken as-is in captRequestDate; the crop is saved
 * to infoImagePath and a success dialog is shown. sendNet records each saved path and asks the
 * presenter to upload it, and onReceiptResult stores each reply by path. returnData sends the
 * collected replies back through GarvoRixMax.receiptBXLinstener once capture is over and every
 * request has been answered. The orientation sensor rotates the capture and flash buttons to match
 * how the phone is held.
 */
package com.garvorix.max_library.receipt_bx

import android.graphics.Bitmap
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import com.google.gson.Gson
import com.shargoodata.tf.TensorflowUtils
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseActivity
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.util.AliOssUtils
import com.garvorix.max_library.util.BitmapUtils
import com.garvorix.max_library.util.LogUtil
import com.garvorix.max_library.util.MathUtils
import com.garvorix.max_library.view.dialog.MsgShargooDialog
import java.io.File
import jmvp.utils.ToastUtilsShargoo
import kotlinx.android.synthetic.main.activity_receipt_sacn.*
import org.opencv.android.BaseLoaderCallback
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.Rect

/**
 * Implements SensorEventListener so the orientation sensor registered in onResume delivers its
 * callbacks to onSensorChanged here.
 */
class ReceiptSacnBXActivity : BaseActivity<PReceiptSacnBXActivity>(),SensorEventListener {
    val TAG = "ReceiptSacnActivity"
    var sensorManager: SensorManager?=null
    var tensorflowUtils: TensorflowUtils = TensorflowUtils()
    var checkPbThreadHandler: Handler? = null
    /**
     * Set by the capture button's click listener; volatile so a thread other than the UI thread
     * sees the change.
     */
    @Volatile
    var isCapt: Boolean = false
    @Volatile
    var pbCheckOver = true
    /**
     * Crop region used with !! by both imgJumpNext and captRequestDate, so it must be set before
     * either runs.
     */
    var captRect: Rect? = null
    var invoiceToken: String? = ""
    var reimbursementId: String? = ""
    var invoiceDeviceId: String? = ""
    //裁剪图片完成后保存的图片路径
    var infoImagePath = "";
    /**
     * Counts only replies with code 200; sendNet compares it with maxNumber as the upload quota.
     */
    var successUploadNumber = 0
    @Volatile
    var successNumber = 0
    var requestNetNumber = 0
    /**
     * Read from the intent with a default of 0, in which case the first sendNet call already shows
     * the out-of-quota dialog.
     */
    var maxNumber = 0
    /**
     * Keeps paths in upload order; returnData builds its output in this order.
     */
    var imgPathList = ArrayList<String>()
    @Volatile
    var isOver = false
    private var mLoaderCallback: BaseLoaderCallback? = newLoaderCallback(this,this)
    var dataList = ArrayList<String>()
    /**
     * Maps each image path to its raw reply JSON; a repeated path overwrites the earlier reply.
     */
    var mapDta = HashMap<String, String>()
    /**
     * Becomes true only when modelHaveDone opens the model session with result 0 or 1.
     */
    var modeIsDone = false
    var collectionNumber = 0
    var frame_index = 0

    override fun getLayoutId(): Int {
        return R.layout.activity_receipt_sacn
    }

    override fun newP(): PReceiptSacnBXActivity {
        return PReceiptSacnBXActivity()
    }

    override fun initData(savedInstanceState: Bundle?) {
        cameraview.setCvCameraViewListener(cameraViewListener(this))
        initLoadOpenCV()
        getP().getModel("invoice_detect_sdk")
        checkPbThread()
    }

    /**
     * If initDebug cannot load OpenCV from the app, initialisation falls back to the async
     * manager; otherwise the callback is called directly with SUCCESS, so both routes reach the
     * same callback.
     */
    internal fun initLoadOpenCV() {
        if (!OpenCVLoader.initDebug()) {
            OpenCVLoader.initAsync("3.4.11", applicationContext, mLoaderCallback)
        } else {
            mLoaderCallback?.onManagerConnected(LoaderCallbackInterface.SUCCESS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AliOssUtils.uploader.initRun()
        invoiceToken = intent.getStringExtra("token")
        reimbursementId = intent.getStringExtra("reimbursementId")
        invoiceDeviceId = intent.getStringExtra("device_id")
        maxNumber = intent.getIntExtra("maxNumber", 0)
        // Only null is rejected; an empty token or device id still passes. On failure the method
        // returns before the sensor manager and click listeners are set up.
        if (null != invoiceToken && null != invoiceDeviceId) {

        } else {
            ToastUtilsShargoo.show(this, "Token或者设备id不能为空")
            finish()
            return
        }
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        iv_close.setOnClickListener { finish() }
        ll_capt.setOnClickListener { isCapt = true }
        ll_flash.setOnClickListener { openFlash() }
        //7秒后拍照按钮才显示
        startDonwTime(7.0F) { time, isFinish ->
            if (isFinish) {
                ll_capt.visibility = View.VISIBLE
            }
        }
    }


    override fun onPause() {
        super.onPause()
        // Stops sensor updates while paused and resets the flash button to its "off" look.
        sensorManager?.unregisterListener(this)
        iv_flash.setImageResource(R.mipmap.shargoo_close_flash)
        tv_flash.setTextColor(resources.getColor(R.color.garvorix_white))

    }

    override fun onResume() {
        super.onResume()
        // TYPE_ORIENTATION reports azimuth in values[0] (0 to 360 degrees) and pitch in values[1],
        // which onSensorChanged reads.
        val sensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ORIENTATION)
        sensorManager?.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        LogUtil.e("精度发生变化", "参数值为:" + accuracy + " " + sensor)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (cameraview != null) {
            cameraview!!.disableView()
            cameraview!!.releaseCamera()
        }
        // Closes the model session and quits the checker thread's looper, in addition to releasing
        // the camera.
        tensorflowUtils.closeSession()
        checkPbThreadHandler?.looper?.quitSafely()

    }

    /**
     * The path argument is not used; the model is always loaded from invoice_detect.pb in the
     * external cache dir. Any open session is closed first, and any open result other than 0 or 1
     * finishes the activity.
     */
    fun modelHaveDone(path: String?) {
        runOnUiThread {
            LogUtil.d("倒计时", "开始倒计时开启模型")
            val modelFilePath =
                getExternalCacheDir()?.absolutePath + File.separator + "invoice_detect.pb"
            val file = File(modelFilePath)
            // 加载模型
            var closeSession = tensorflowUtils.closeSession()
            var result: Int = tensorflowUtils.openSession(modelFilePath)
            LogUtil.d("发票模型初始化", "关闭结果 " + closeSession + " 开启结果" + result + "  文件是否存在" + file.exists() + " 地址:" + modelFilePath)
            if (result == 1 || result == 0) {
                modeIsDone = true
            } else {
                finish()
            }
        }

    }

    /**
     * Last rotation applied to the buttons and the time of the last handled sensor event, used for
     * the one-second throttle.
     */
    var farstAngle = 0
    var farstAngleTime = 0L
    override fun onSensorChanged(event: SensorEvent) {
        val values = event.values
        //如果距离上次刷新时间小于1秒,那么直接返回
        if (System.currentTimeMillis() - farstAngleTime < 1000) {
            return
        }
        farstAngleTime = System.currentTimeMillis()
        val x = values[0].toDouble()
        var angle = 0;

        // Azimuth quadrants map to a button rotation, e.g. x=200 gives -90, x=300 gives 180, and
        // x=10 falls to the else branch and gives 90.
        if (x >= 45 && x < 135) {
            angle = 0;
        } else if (x >= 135 && x < 225) {
            angle = -90;
        } else if (x >= 225 && x < 315) {
            angle = 180;
        } else {
            angle = 90;
        }
        //点与水平方向的角度，超过一定的范围，则认为是手机与水平倾斜很大角度
        if (values[1] > -120 && values[1] < -30) {
            angle = 0;
        }


        // Animates only when the angle changes. fillAfter keeps the buttons at the new angle after
        // the 500 ms animation, and the next animation starts from farstAngle.
        if (farstAngle != angle) {
            val rotateAnimation =
                RotateAnimation(farstAngle.toFloat(), angle.toFloat(), Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.fillAfter = true;
            rotateAnimation.duration = 500
            rotateAnimation.interpolator = LinearInterpolator()
            rotateAnimation.repeatCount = 0

            ll_capt.startAnimation(rotateAnimation);
            ll_flash.startAnimation(rotateAnimation);
            cameraview.setTextAngle(angle)
            farstAngle = angle;
        }

    }

    /**
     * 检查模型线程
     */
    fun checkPbThread() {
        Thread(checkPbThreadRunnable(this)).start()
    }

    fun imgJumpNext(mat: Mat) {
        val bitmap = Bitmap.createBitmap(captRect!!.width, captRect!!.height, Bitmap.Config.ARGB_8888)
        val sub = Mat(mat, captRect)
        Utils.matToBitmap(sub, bitmap)
        // Only the submatrix is released here; mat itself is left to the caller.
        sub.release()

        val checkVague = BitmapUtils().checkImagVague(bitmap)
        if (checkVague) {
            LogUtil.d("TAG", "报销图片模糊")
            return
        }
        // The model receives a 300x390 scaled copy, but the saved file is built from the full-size
        // crop.
        var scaledBitmap =
            Bitmap.createScaledBitmap(bitmap, 300, 390, true);
        var base64 = BitmapUtils.bitmapToBase64(scaledBitmap);
        var modelResult = tensorflowUtils.runSession(
            base64,
            8
        );
        LogUtil.d("发票模型结果", modelResult)
        val split = modelResult.split(",")
        // The reply is treated as a score followed by four x,y points given as fractions of the
        // crop size, since each is scaled by its width or height. Any other field count drops the
        // frame silently.
        if (9 != split.size) return
        //判断是垂直方向还是水平方向
        val widthDis = split[3].toFloat() - split[1].toFloat()
        val heightDis = split[6].toFloat() - split[2].toFloat()
        // Same comparison as widthDis*width > heightDis*height, e.g. a 600x800 crop with widthDis
        // 0.8 (480 px) and heightDis 0.5 (400 px) gives vertical=1.
        var vertical =
            if ((split[3].toFloat() - split[1].toFloat()) * bitmap.width > (split[6].toFloat() - split[2].toFloat()) * bitmap.height) 1 else 0
        //判断四边形面积 简化算法 用对角线分割运算面积  用点到直线面积公式
        val area1 =
            MathUtils.pointToLineArea(
                split[1].toFloat() * bitmap.width,
                split[2].toFloat() * bitmap.height,
                split[3].toFloat() * bitmap.width,
                split[4].toFloat() * bitmap.height,
                split[5].toFloat() * bitmap.width,
                split[6].toFloat() * bitmap.height
            )
        val area2 =
            MathUtils.pointToLineArea(
                split[1].toFloat() * bitmap.width,
                split[2].toFloat() * bitmap.height,
                split[5].toFloat() * bitmap.width,
                split[6].toFloat() * bitmap.height,
                split[7].toFloat() * bitmap.width,
                split[8].toFloat() * bitmap.height
            )
        val quadrilateralArea = area1 + area2


        // Checks run in order and the first failure shows its hint and stops. For a 600x800 crop
        // in this branch, widthDis above about 0.833 means "move away", and an area below 80000
        // (0.3·480000/1.8) means "move closer". The other branch swaps the 1.2 and 1.5 margins,
        // uses 0.6, and writes through setMsgHorizontal.
        if (vertical==1){
            if (split[0].toFloat() < 0.9) {
                cameraview.setMsg("未发现发票");
                return
            } else if (split[0].toFloat() < 0.95) {
                cameraview.setMsg("请保持发票完整");
                return
            } else if ((widthDis * bitmap.width).toDouble() * 1.2 > bitmap.width) {
                cameraview.setMsg("请远离一些");
                return
            } else if ((heightDis * bitmap.height).toDouble() * 1.5 > bitmap.height) {
                cameraview.setMsg("请远离一些");
                return
            } else if (quadrilateralArea.toDouble() * 1.2 * 1.5 < (bitmap.width * bitmap.height).toDouble() * 0.3) {
                cameraview.setMsg("请靠近一些");
                return
            }
            cameraview.setMsg("完成")


        }else{
            if (split[0].toFloat() < 0.9) {
                cameraview.setMsgHorizontal("未发现发票");
                return
            } else if (split[0].toFloat() < 0.95) {
                cameraview.setMsgHorizontal("请保持发票完整");
                return
            } else if ((widthDis * bitmap.width).toDouble() * 1.5 > bitmap.width) {
                cameraview.setMsgHorizontal("请远离一些");
                return
            } else if ((heightDis * bitmap.height).toDouble() * 1.2 > bitmap.height) {
                cameraview.setMsgHorizontal("请远离一些");
                return
            } else if (quadrilateralArea.toDouble() * 1.2 * 1.5 < (bitmap.width * bitmap.height).toDouble() * 0.6) {
                cameraview.setMsgHorizontal("请靠近一些");
                return
            }
            cameraview.setMsgHorizontal("完成")
        }

        // The image is saved and the preview stopped only after every check passes.
        infoImagePath = BitmapUtils.saveFile(bitmap, System.currentTimeMillis().toString() + ".jpg")
        //识别结束 停止相机预览
        cameraview.disableView()
        showSuccessMsgDialog()

    }


    /**
     * 截取图片并保存图片路径
     */

    fun captRequestDate(mat: Mat) {
        cameraview.disableView()
        LogUtil.e(
            "截取区域为:",
            "" + captRect.toString() + " 宽" + captRect!!.width + ",高" + captRect!!.height + "  相机返回数据为:" + mat
        )
        var bitmap =
            Bitmap.createBitmap(captRect!!.width, captRect!!.height, Bitmap.Config.ARGB_8888);
        org.opencv.android.Utils.matToBitmap(Mat(mat, captRect), bitmap);
        mat.release()
        infoImagePath = BitmapUtils.saveFile(bitmap, System.currentTimeMillis().toString() + ".jpg")
        //识别结束 停止相机预览
        cameraview.disableView()
        showSuccessMsgDialog()
    }

    /**
     * 显示成功提示的dialog
     */
    private fun showSuccessMsgDialog() {
        // Posts to the UI thread so the dialog can be shown whichever thread calls this.
        runOnUiThread(showSuccessMsgRunnable(this))
    }


    fun sendNet() {
        // With maxNumber 3, the fourth call after three code-200 replies shows this dialog.
        // Confirming it sets isOver, which in this file happens only here, and calls returnData.
        if (successUploadNumber >= maxNumber) {//如果上传数量大于等于最大数量，则提示用户
            cameraview.disableView()
            MsgShargooDialog.MsgBuild(this).setTitle_2("剩余次数不足")
                .setMessage_2("无法继续识别")
                .setYesListener("确定") {
                    isOver = true
                    returnData()
                }.show()
            return
        }

        // The path is added before requestNetNumber is incremented and the request is sent, so
        // returnData's counts cover it from the start.
        imgPathList.add(infoImagePath)
        LogUtil.e("当前保存的照片数据", imgPathList.toString())
        requestNetNumber++
        p.getkData(infoImagePath);
    }


    /**
     * 返回数据给调用方
     */
    fun returnData() {
        LogUtil.e("检查是否返回数据","isOver=$isOver imgPathList.size=${imgPathList.size} successNumber=$successNumber requestNetNumber=$requestNetNumber 是否返回数据"+ (isOver&&(imgPathList.size<=successNumber)&&(requestNetNumber==successNumber)))
        // Waits while any sent request is unanswered; e.g. with 2 requests and 1 reply nothing
        // happens, and the second onReceiptResult call retries. Paths with no stored reply are
        // skipped, and the activity finishes even when no listener is set.
        if (isOver &&(imgPathList.size<=successNumber)&&(requestNetNumber==successNumber)) {
            dataList.clear()
            imgPathList.forEach {
                val data = mapDta.get(it)
                if (null != data) dataList.add(data)
            }
            LogUtil.e("采集到的报销数据为","长度为:"+dataList.size+ Gson().toJson(dataList))
            stopLoading()
            var receiptSacnLinstener = GarvoRixMax.receiptBXLinstener;
            if (null != receiptSacnLinstener) {
                receiptSacnLinstener.onSuccess(Gson().toJson(dataList))
            }
            finish()

        }
    }


    /**
     * 打开或者关闭闪光灯
     */
    fun openFlash() {
        var openFlash = false;
        if(null!=cameraview.mCamera){
            var camera = cameraview.mCamera;
            var parameters = camera.getParameters()!!
            if(parameters.getFlashMode()==Camera.Parameters.FLASH_MODE_OFF){
                openFlash=true
            }else {
                openFlash=false;
            }
        }
        cameraview.openFlash(openFlash)

        if (openFlash) {
            iv_flash.setImageResource(R.mipmap.shargoo_open_flash)
            tv_flash.setTextColor(resources.getColor(R.color.garvorix_title_blue))
        } else {
            iv_flash.setImageResource(R.mipmap.shargoo_close_flash)
            tv_flash.setTextColor(resources.getColor(R.color.garvorix_white))
        }

    }

    /**
     * Every reply counts toward successNumber so failed uploads do not stall returnData, but only
     * code 200 counts toward the quota.
     */
    fun onReceiptResult(imagePath: String, result: String) {
        val bean = Gson().fromJson(result, ReceiptBXResultBean::class.java)
        if (bean.code == 200) successUploadNumber++
        successNumber++
        mapDta.put(imagePath, result)
        returnData()

    }
}
