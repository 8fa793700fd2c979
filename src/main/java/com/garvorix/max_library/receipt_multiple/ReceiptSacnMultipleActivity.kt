/*
 * Runs a camera screen that captures invoice images one after another and returns all recognition
 * results together. captRequestDate and imgJumpNext take a camera Mat and crop it to captRect.
 * captRequestDate saves the crop at once. imgJumpNext first scores it with the detection model and
 * shows a hint, and saves the crop only when every check passes; either way it shows a success
 * dialog. sendNet records each saved path and asks the presenter for its data. Results come back
 * through onReceiptResult, and returnData hands the ordered list to the registered listener once
 * capture is over and every request has succeeded. An orientation sensor, read at most once per
 * second, rotates the buttons and hint text.
 */
package com.garvorix.max_library.receipt_multiple

import android.content.Context
import android.graphics.Bitmap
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
import com.garvorix.max_library.util.BitmapUtils
import com.garvorix.max_library.util.LogUtil
import com.garvorix.max_library.util.MathUtils
import java.io.File
import jmvp.utils.ToastUtilsShargoo
import kotlinx.android.synthetic.main.activity_receipt_sacn.*
import org.opencv.android.BaseLoaderCallback
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Mat

/**
 * 纯连续的发票采集
 */
class ReceiptSacnMultipleActivity : BaseActivity<PReceiptSacnMultipleActivity>(),
    SensorEventListener {


    val TAG = "ReceiptSacnActivity"

    /**
     * Read from the launching intent in onCreate; the screen only proceeds when both extras are
     * non-null, and an empty string still passes that check.
     */
    var invoiceToken: String? = ""
    var invoiceDeviceId: String? = ""

    /**
     * 信息页面采集到的发票
     */
    var infoImagePath = ""

    /**
     * 上一次识别到的角度
     */
    var farstAngle = 0

    /**
     * 上一次识别到角度的时间
     */
    var farstAngleTime = 0L
    /**
     * Stays null when onCreate rejects the intent, so onResume and onPause use safe calls and skip
     * the sensor work.
     */
    var sensorManager: SensorManager? = null

    /**
     * 深度网络学习
     */
    var tensorflowUtils = TensorflowUtils()

    /**
     * pb模型是否加载结束
     */
    var modeIsDone = false

    /**
     * Only its looper is used here: onDestroy quits it safely if it was set.
     */
    var checkPbThreadHandler: Handler? = null

    /**
     * 截取区域
     */
    var captRect: org.opencv.core.Rect? = null

    /**
     * 是否允许视屏接受分析标识符
     */
    @Volatile
    var isCapt = false

    /**
     * 是否已经采集完成
     */
    @Volatile
    internal var isOver = false

    /**
     * 循环调用pb模型的标识符
     */
    @Volatile
    var pbCheckOver = true


    /**
     * 本地发票文件地址
     */
    var imgPathList = ArrayList<String>()

    /**
     * 请求次数
     */
    var requestNetNumber = 0

    /**
     * 请求成功次数
     */
    @Volatile
    var successNumber = 0

    /**
     * Receives the OpenCV load result, either from the async loader or directly from
     * initLoadOpenCV when the bundled libraries load.
     */
    private var mLoaderCallback: BaseLoaderCallback? = ReceiptSacnMultipleActivityMLoaderCallbackClosure(this, this)

    /**
     * 连续采集次数
     */
    var collectionNumber = 0

    var frame_index = 0


    override fun newP(): PReceiptSacnMultipleActivity {
        return PReceiptSacnMultipleActivity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        invoiceToken = intent.getStringExtra("token")
        invoiceDeviceId = intent.getStringExtra("device_id")
        // Both extras must be present; otherwise a toast is shown and the activity finishes before
        // any listener or sensor is set up.
        if (invoiceToken != null && invoiceDeviceId != null) {
            sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
            iv_close.setOnClickListener { finish() }
            // Only raises the volatile isCapt flag; volatile makes the write visible to code that
            // reads the flag on another thread.
            ll_capt.setOnClickListener { isCapt = true }
            ll_flash.setOnClickListener { openFlash() }
            //倒计时结束后显示拍照按钮
            startDonwTime(7f) { time: Long, isFinish: Boolean ->
                if (isFinish) {
                    ll_capt.visibility = View.VISIBLE
                }
            }
            return
        }
        ToastUtilsShargoo.show(this, "Token或者设备id不能为空")
        finish()
    }


    internal fun initLoadOpenCV() {
        // initDebug fails when the native libraries are not bundled, so loading falls back to the
        // async loader with the same callback.
        if (!OpenCVLoader.initDebug()) {
            // Handle initialization error
            OpenCVLoader.initAsync(
                "3.4.11",
                applicationContext,
                mLoaderCallback
            )


        } else {
            // Calling the callback directly with SUCCESS lets both load paths finish through the
            // same code.
            mLoaderCallback?.onManagerConnected(LoaderCallbackInterface.SUCCESS)
        }
    }

    internal fun sendNet() {
        // The path is appended before the request, so imgPathList keeps capture order, which
        // returnData later uses to order the results.
        imgPathList.add(infoImagePath)

        LogUtil.e("当前保存的照片数据", imgPathList.toString())


        // The counter is bumped before the request, so returnData's requestNetNumber ==
        // successNumber check cannot pass while a reply is still outstanding.
        requestNetNumber++
        p.getkData(infoImagePath)


    }

    /**
     * 显示成功采集到数据弹窗
     */
    private fun showSuccessMsgDialog() {
        // The dialog is posted to the UI thread because this can be reached from a
        // frame-processing path.
        runOnUiThread(ReceiptSacnMultipleActivityShowSuccessMsgDialogClosure(this))
    }

    /**
     * 检测网络模型是否已经加载好了
     */
    fun checkPbThread() {
        Thread(ReceiptSacnMultipleActivityCheckPbThreadClosure(this)).start()
    }

    /**
     * 模型文件准备好后，重新打开pb模型
     */
    fun modelHaveDone(path: String?) {
        // Session work runs on the UI thread. Any existing session is closed before the model file
        // in the external cache dir is opened again.
        runOnUiThread {
            LogUtil.d("倒计时", "开始倒计时开启模型")
            val pbPath = "${externalCacheDir?.absolutePath}${File.separator}invoice_detect.pb"
            val file = File(pbPath)
            val closeSession = tensorflowUtils.closeSession()
            val openSession = tensorflowUtils.openSession(pbPath)
            LogUtil.d(
                "发票模型初始化",
                "关闭结果 $closeSession 开启结果$openSession  文件是否存在${file.exists()} 地址:$pbPath"
            )
            // An open result of 0 or 1 counts as success and sets modeIsDone; any other value ends
            // the activity.
            if (openSession != 1 && openSession != 0) {
                finish()
            } else {
                modeIsDone = true
            }
        }
    }

    override fun onResume() {
        super.onResume()
        sensorManager?.let { s ->
            val sensor = s.getDefaultSensor(Sensor.TYPE_ORIENTATION)
            // The listener is registered in onResume and removed in onPause, so orientation
            // updates arrive only while the screen is in the foreground.
            s.registerListener(this,sensor,SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    override fun onPause() {
        super.onPause()
        sensorManager?.unregisterListener(this)
        // Only the flash icon and label are reset to their off look here.
        iv_flash.setImageResource(R.mipmap.shargoo_close_flash)
        tv_flash.setTextColor(resources.getColor(R.color.garvorix_white))

    }

    override fun getLayoutId(): Int = R.layout.activity_receipt_sacn


    override fun initData(savedInstanceState: Bundle?) {


        // The camera listener is attached before OpenCV loads and before the model is requested
        // and checked.
        cameraview.setCvCameraViewListener(ReceiptSacnMultipleActivityInitDataClosure(this))
        //加载OpenCV
        initLoadOpenCV()

        //获取需要的模型pb文件
        p.getModel("invoice_detect_sdk")


        //检测发票识别网络
        checkPbThread()

    }


    /**
     * 截取到一张发票照片时候，调用接口
     * 调用接口 获取json数据结构
     */
    fun captRequestDate(mat: Mat) {
        // captRect must be non-null here; the !! accesses below throw otherwise.
        cameraview.disableView()
        //剪切
        LogUtil.e(
            "截取区域为:",
            "$captRect 宽${captRect!!.width},高${captRect!!.height}" + "  相机返回数据为:$mat"
        )

        // The bitmap is sized to captRect because matToBitmap needs the bitmap and the Mat to have
        // the same size.
        val bm = Bitmap.createBitmap(captRect!!.width, captRect!!.height, Bitmap.Config.ARGB_8888)
        val newMat = Mat(mat, captRect)
        Utils.matToBitmap(newMat, bm);//将mat转为bitmap


        // This method releases the caller's full frame after the crop has been copied into the
        // bitmap.
        mat.release()

        infoImagePath = BitmapUtils.saveFile(bm, System.currentTimeMillis().toString() + ".jpg");
        cameraview.disableView()

        showSuccessMsgDialog()
    }

    /**
     * 判断是否切换到下一页
     */
    internal fun imgJumpNext(mat: Mat) {

        //将mat转为bitmap
        val bm = Bitmap.createBitmap(captRect!!.width, captRect!!.height, Bitmap.Config.ARGB_8888)
        // Unlike captRequestDate, only the sub-Mat is released here; the full frame is left to the
        // caller.
        val sub = Mat(mat, captRect)
        Utils.matToBitmap(sub, bm);
        sub.release()
        // The crop is scaled to 300x390 before Base64 encoding, so the model always sees the same
        // input size.
        var sendBitmap = Bitmap.createScaledBitmap(bm, 300, 390, true)
        val imgStr = BitmapUtils.bitmapToBase64(sendBitmap)

        val modelResult = tensorflowUtils.runSession(imgStr, 8);
        LogUtil.d("发票模型结果", modelResult)
        val split = modelResult.split(",")

        // Nine comma-separated values are expected: a score, then four x,y pairs scaled by width
        // and height below. Any other count drops the frame with no hint.
        if (split.size != 9) {
            //模型给的数据是不正确的
            return
        }

        // widthRatio is x2 minus x1, and heightRatio is y3 minus y1, both as fractions of the
        // crop.
        val widthRatio = split[3].toFloat() - split[1].toFloat()
        val heightRatio = split[6].toFloat() - split[2].toFloat()


        // The branch marked vertical runs when the box's pixel width is greater than its pixel
        // height. For example, on a 300x400 crop, 0.7 wide by 0.5 tall gives 210 > 200, so it is
        // true.
        val vertical =
            ((split[3].toFloat() - split[1].toFloat()) * bm.width) > ((split[6].toFloat() - split[2].toFloat()) * bm.height)

        // The two results, for corners 1-2-3 and 1-3-4, are added into area and compared with a
        // share of the crop.
        val area1 = MathUtils.pointToLineArea(
            split[1].toFloat() * bm.width,
            split[2].toFloat() * bm.height,
            split[3].toFloat() * bm.width,
            split[4].toFloat() * bm.height,
            split[5].toFloat() * bm.width,
            split[6].toFloat() * bm.height
        )

        val area2 = MathUtils.pointToLineArea(
            split[1].toFloat() * bm.width,
            split[2].toFloat() * bm.height,
            split[5].toFloat() * bm.width,
            split[6].toFloat() * bm.height,
            split[7].toFloat() * bm.width,
            split[8].toFloat() * bm.height
        )

        val area=area1+area2

        if (vertical) {
            //竖直

            if (split[0].toFloat() < 0.90) {
                cameraview.setMsg("未发现发票")
                return
            }
            // A score of 0.93 passes the 0.90 check but fails here, so the hint asks to keep the
            // invoice complete.
            if (split[0].toFloat() < 0.95) {
                cameraview.setMsg("请保持发票完整")
                return
            }

            // The invoice is too close when widthRatio is above about 0.83 (1/1.2) or heightRatio
            // is above about 0.67 (1/1.5).
            if (widthRatio * bm.width * 1.2 > bm.width) {
                cameraview.setMsg("请远离一些")
                return
            }

            if (heightRatio * bm.height * 1.5 > bm.height) {
                cameraview.setMsg("请远离一些")
                return
            }

            // The invoice is too far when area is below one sixth of the crop, since 0.3/1.8 =
            // 1/6.
            if (area.toDouble() * 1.2 * 1.5 < (bm.width*bm.height).toDouble()*0.3) {
                cameraview.setMsg("请靠近一些")
                return
            }

            cameraview.setMsg("完成")


        } else {
            //水平

            if (split[0].toFloat() < 0.90) {
                cameraview.setMsgHorizontal("未发现发票")
                return
            }
            if (split[0].toFloat() < 0.95) {
                cameraview.setMsgHorizontal("请保持发票完整")
                return
            }

            // These limits are the vertical ones swapped: width above about 0.67 or height above
            // about 0.83 means too close.
            if (widthRatio * bm.width * 1.5 > bm.width) {
                cameraview.setMsgHorizontal("请远离一些")
                return
            }

            if (heightRatio * bm.height * 1.2 > bm.height) {
                cameraview.setMsgHorizontal("请远离一些")
                return
            }


            // This branch needs more coverage: an area below one third of the crop (0.6/1.8) asks
            // the user to move closer.
            if (area.toDouble() * 1.2 * 1.5 < (bm.width*bm.height).toDouble()*0.6) {
                cameraview.setMsgHorizontal("请靠近一些")
                return
            }

            cameraview.setMsgHorizontal("完成")
        }


        //保存图片
        infoImagePath = BitmapUtils.saveFile(bm, System.currentTimeMillis().toString() + ".jpg");


        // The view is disabled only after every check has passed, so frames keep being analysed
        // until an invoice is accepted.
        cameraview.disableView()

        showSuccessMsgDialog()
    }


    /**
     * 控制相机闪光灯的开启与关闭
     * 先控制摄像头 再改变颜色
     */
    fun openFlash() {
        // The camera's current flash mode decides the toggle: "off" turns the flash on, and any
        // other mode turns it off.
        if (cameraview.mCamera != null) {

            val mCamera = cameraview.mCamera
            var mParameters = mCamera.parameters
            var flashMode = mParameters.flashMode
            if (flashMode == "off") {
                cameraview.openFlash(true)
                iv_flash.setImageResource(R.mipmap.shargoo_open_flash)
                tv_flash.setTextColor(resources.getColor(R.color.garvorix_title_blue))
            } else {
                cameraview.openFlash(false)
                iv_flash.setImageResource(R.mipmap.shargoo_close_flash)
                tv_flash.setTextColor(resources.getColor(R.color.garvorix_white))
            }


        } else {
            // With no camera, the flash is requested off and the off look is shown.
            cameraview.openFlash(false)
            iv_flash.setImageResource(R.mipmap.shargoo_close_flash)
            tv_flash.setTextColor(resources.getColor(R.color.garvorix_white))

        }

    }

    override fun onDestroy() {
        super.onDestroy()

        if (cameraview != null) {
            //关闭相机
            cameraview.disableView()
            // The camera is disabled and released before the model session is closed and the
            // handler's looper is quit.
            cameraview.releaseCamera()

        }
        tensorflowUtils.closeSession()
        checkPbThreadHandler?.looper?.quitSafely()


    }


    var dataList = ArrayList<String>()

    /**
     * Maps each saved image path to its result string; a repeated path overwrites the earlier
     * result.
     */
    var mapDta = HashMap<String, String>()

    fun returnData() {
        // Results are returned only after isOver is set and at least as many successes as stored
        // paths have arrived.
        if (isOver && imgPathList.size <= successNumber) {
            if (requestNetNumber == successNumber) {
                dataList.clear()

                // The output follows capture order; paths with no stored result are skipped, so
                // dataList can be shorter than imgPathList.
                for (t in imgPathList) {
                    val data = mapDta.get(t)
                    if (data != null) {
                        dataList.add(data)
                    }
                }

                LogUtil.e("采集到的连续识别数据为", "长度为:${dataList.size}" + Gson().toJson(dataList))

                stopLoading()

                // The listener receives a JSON array of result strings, and then the activity
                // finishes.
                GarvoRixMax.receiptMultipleLinstener?.onSuccess(Gson().toJson(dataList))

                //结束
                finish()
            }
        }


    }

    /**
     * 单张发票识别成功，记录结果并检查是否可以返回
     */
    fun onReceiptResult(imagePath: String, result: String) {
        // Each success is counted, and its result is stored under the path before returnData
        // re-checks the completion conditions.
        successNumber++
        mapDta[imagePath] = result
        returnData()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

        LogUtil.e("精度发生变化", "参数值为:$accuracy $sensor")

    }

    override fun onSensorChanged(event: SensorEvent) {
        // Sensor events within 1000 ms of the last handled one are ignored.
        if ((System.currentTimeMillis() - farstAngleTime) < 1000) {
            return
        }

        farstAngleTime = System.currentTimeMillis()


        val sensorValues = event.values
        // values[0] of the orientation sensor is mapped into 90-degree bands: [45,135) gives 0,
        // [135,225) gives -90, [225,315) gives 180, and anything else, such as 10 or 350, gives
        // 90.
        var i = sensorValues[0]

        var newAngle: Int = 0

        if (i >= 45 && i < 135) {
            newAngle = 0
        } else if (i >= 135 && i < 225) {
            newAngle = -90
        } else if (i >= 225 && i < 315) {
            newAngle = 180
        } else {
            newAngle = 90
        }


        var values1 = sensorValues[1]

        // A values[1] reading strictly between -120 and -30 overrides the band result with 0.
        if ((values1 > -120) && (values1 < -30)) {
            newAngle = 0
        }


        // The animation runs only when the angle changes. It starts from the last applied angle,
        // so going from 0 to 180 turns the buttons half a circle about their centres.
        if (farstAngle != newAngle) {
            val ra = RotateAnimation(
                farstAngle.toFloat(),
                newAngle.toFloat(),
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f
            )

            // fillAfter keeps the buttons at the new angle after the 500 ms animation, which is
            // why the next rotation must start from farstAngle.
            ra.fillAfter = true
            ra.duration = 500
            ra.interpolator = LinearInterpolator()
            ra.repeatCount = 0

            ll_capt.startAnimation(ra)
            ll_flash.startAnimation(ra)

            cameraview.setTextAngle(newAngle)

            farstAngle = newAngle
        }

    }


}
