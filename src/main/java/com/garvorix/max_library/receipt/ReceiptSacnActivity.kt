/*
 * Runs a camera screen that looks for an invoice in live frames, guides the user into position and
 * sends the captured image on for recognition and verification. Each frame is cropped to captRect
 * and scored by the TensorFlow session that modelHaveDone opens. imgJumpNext turns the model's
 * confidence and four corner points into on-screen hints and, once every check passes, saves the
 * crop and calls getkData; captRequestDate saves the crop with no checks. succerData maps a
 * recognition JSON to the fields for verifyReceipt, and succerCheckReceipt or errorCheckReceipt
 * then report through GarvoRixMax.receiptLinstener and close the screen.
 */
package com.garvorix.max_library.receipt

import android.graphics.Bitmap
import android.hardware.Camera
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.shargoodata.tf.TensorflowUtils
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseActivity
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.util.BitmapUtils
import com.garvorix.max_library.util.DialogUtils
import com.garvorix.max_library.util.LogUtil
import com.garvorix.max_library.util.MathUtils
import com.garvorix.max_library.view.TextJavaCamerView

import jmvp.utils.ToastUtilsShargoo

import org.json.JSONObject
import org.opencv.android.BaseLoaderCallback
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader
import org.opencv.core.Mat
import org.opencv.core.Rect

class ReceiptSacnActivity : BaseActivity<PReceiptSacnActivity>() {

    val TAG = "ReceiptSacnActivity"

    var frame_index: Int = 0
    //拍摄区域
    var captRect: Rect? = null
    /**
     * Path of the last saved crop. Both result callbacks put it into the JSON as imgPath, so it is
     * still empty if they run before any crop is saved.
     */
    var infoImagePath: String = ""
    /**
     * One session serves the whole activity: it is opened in modelHaveDone, used by imgJumpNext
     * and closed in onDestroy.
     */
    var tensorflowUtils = TensorflowUtils()
    //是否拍摄 多线程 回值标志
    @Volatile
    var isCapt: Boolean = false

    /**
     * Set to true only when openSession returns 0 or 1, and nothing in this class sets it back to
     * false.
     */
    internal var modeIsDone: Boolean = false
    /**
     * Assigned only in succerData, so errorCheckReceipt and succerCheckReceipt must run after it;
     * otherwise reading this lateinit field throws.
     */
    lateinit var jsonData: JSONObject

    /**
     * Kept as a field so initLoadOpenCV can hand the same callback to both the async loader and
     * the direct call.
     */
    private var mLoaderCallback: BaseLoaderCallback? = ReceiptSacnActivityMLoaderCallbackClosure(this, this)

    override fun getLayoutId(): Int {
        return R.layout.activity_receipt_sacn

    }

    override fun initData(savedInstanceState: Bundle?) {
        // The frame listener is registered before OpenCV loads, then the invoice model is
        // requested from the presenter under the name invoice_detect_sdk.
        findViewById<TextJavaCamerView>(R.id.cameraview).setCvCameraViewListener(ReceiptSacnActivityInitDataClosure(this))
        initLoadOpenCV()
        getP().getModel("invoice_detect_sdk")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            finish()
        }

        findViewById<LinearLayout>(R.id.ll_capt).setOnClickListener {
            isCapt = true
        }
        findViewById<LinearLayout>(R.id.ll_flash).setOnClickListener {
            openFlash()
        }

        // The manual capture button becomes visible only when the countdown started with 7f
        // reports isFinish.
        startDonwTime(7f) { time, isFinish ->
            if (isFinish) {
                findViewById<LinearLayout>(R.id.ll_capt).visibility = View.VISIBLE
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The view is disabled before the camera is released, and the TensorFlow session is closed
        // afterwards.
        if (findViewById<TextJavaCamerView>(R.id.cameraview) != null) {
            findViewById<TextJavaCamerView>(R.id.cameraview).disableView()
            findViewById<TextJavaCamerView>(R.id.cameraview).releaseCamera()
        }
        tensorflowUtils.closeSession()

    }

    override fun onPause() {
        super.onPause()
        // Only the flash icon and label are reset to the off look here; this method does not
        // change the camera's flash mode.
        findViewById<ImageView>(R.id.iv_flash).setImageResource(R.mipmap.shargoo_close_flash)
        findViewById<TextView>(R.id.tv_flash).setTextColor(getResources().getColor(R.color.garvorix_white))
    }

    override fun newP(): PReceiptSacnActivity {
        return PReceiptSacnActivity()
    }


    //oppercv 回调
    internal fun imgJumpNext(mat: Mat) {
        // captRect must be set before any frame reaches this method, because the crop uses it and
        // the bitmap size dereferences it with !!.
        val crop: Mat = Mat(mat, this.captRect)
        val bitmap = Bitmap.createBitmap(captRect!!.width, captRect!!.height, Bitmap.Config.ARGB_8888)
        org.opencv.android.Utils.matToBitmap(crop, bitmap)
        crop.release()

        // The model gets a 300x390 copy as base64, while the full-size crop stays in bitmap for
        // the geometry checks and for saving.
        val input = BitmapUtils.bitmapToBase64(Bitmap.createScaledBitmap(bitmap, 300, 390, true))
        //是发票框
        val runSession = tensorflowUtils.runSession(input, 8)
        LogUtil.d("发票模型结果", runSession)
        // Fields are read as a confidence at index 0, then x,y pairs of four points at 1-2, 3-4,
        // 5-6 and 7-8, all scaled later by the bitmap size; any count other than 9 skips the frame
        // silently.
        val split = runSession.split(",")
        if (split.size != 9) {
            return
        }

        // Spans as fractions of the crop: widthRatio runs from point 1 to point 2 in x, and
        // heightRatio from point 1 to point 3 in y.
        val widthRatio = split.get(3).toFloat() - split.get(1).toFloat()
        val heightRatio = split.get(6).toFloat() - split.get(2).toFloat()

        // The vertical branch runs when the box is wider than it is tall in pixels: for a 600x780
        // crop with widthRatio 0.8 and heightRatio 0.5 it compares 480 with 390 and takes the
        // vertical branch.
        val isVertical = (split.get(3).toFloat() - split.get(1).toFloat()) * bitmap.getWidth() > (split.get(6).toFloat() - split.get(2).toFloat()) * bitmap.getHeight()

        // The two calls split the four points along the diagonal from point 1 to point 3, and
        // their sum feeds the too-far test further down.
        val line1PointArea = MathUtils.pointToLineArea(split.get(1).toFloat() * bitmap.getWidth(), split.get(2).toFloat() * bitmap.getHeight(), split.get(3).toFloat() * bitmap.getWidth(), split.get(4).toFloat() * bitmap.getHeight(), split.get(5).toFloat() * bitmap.getWidth(), split.get(6).toFloat() * bitmap.getHeight())
        val line2PointArea = MathUtils.pointToLineArea(split.get(1).toFloat() * bitmap.getWidth(), split.get(2).toFloat() * bitmap.getHeight(), split.get(5).toFloat() * bitmap.getWidth(), split.get(6).toFloat() * bitmap.getHeight(), split.get(7).toFloat() * bitmap.getWidth(), split.get(8).toFloat() * bitmap.getHeight())
        if (isVertical) {
            //竖拍
            if (split.get(0).toFloat() < 0.9) {
                findViewById<TextJavaCamerView>(R.id.cameraview).setMsg("未发现发票")
                return
            }
            if (split.get(0).toFloat() < 0.95) {
                findViewById<TextJavaCamerView>(R.id.cameraview).setMsg("请保持发票完整")
                return
            }
            // The invoice is too close when it fills more than 1/1.2 of the width or 1/1.5 of the
            // height: on a 600-wide crop, widthRatio 0.85 gives 612, which is over 600.
            if (widthRatio * bitmap.getWidth() * 1.2 > bitmap.getWidth()) {
                findViewById<TextJavaCamerView>(R.id.cameraview).setMsg("请远离一些")
                return
            }
            if (heightRatio * bitmap.getHeight() * 1.5 > bitmap.getHeight()) {
                findViewById<TextJavaCamerView>(R.id.cameraview).setMsg("请远离一些")
                return
            }
            // The areas are multiplied by 1.8 in total, so this asks the user to move closer when
            // they add up to less than one sixth of the crop.
            if ((line1PointArea + line2PointArea) * 1.2 * 1.5 < bitmap.getWidth() * bitmap.getHeight() * 0.3) {
                findViewById<TextJavaCamerView>(R.id.cameraview).setMsg("请靠近一些")
                return
            }
            findViewById<TextJavaCamerView>(R.id.cameraview).setMsg("完成")
        } else {
            //横拍
            if (split.get(0).toFloat() < 0.9) {
                findViewById<TextJavaCamerView>(R.id.cameraview).setMsgHorizontal("未发现发票")
                return
            }
            if (split.get(0).toFloat() < 0.95) {
                findViewById<TextJavaCamerView>(R.id.cameraview).setMsgHorizontal("请保持发票完整")
                return
            }
            // The horizontal limits swap the two factors, so width may fill at most 1/1.5 and
            // height at most 1/1.2.
            if (widthRatio * bitmap.getWidth() * 1.5 > bitmap.getWidth()) {
                findViewById<TextJavaCamerView>(R.id.cameraview).setMsgHorizontal("请远离一些")
                return
            }
            if (heightRatio * bitmap.getHeight() * 1.2 > bitmap.getHeight()) {
                findViewById<TextJavaCamerView>(R.id.cameraview).setMsgHorizontal("请远离一些")
                return
            }
            // With 0.6 here, the closer hint appears when the areas add up to less than one third
            // of the crop, twice the vertical limit.
            if ((line1PointArea + line2PointArea) * 1.2 * 1.5 < bitmap.getWidth() * bitmap.getHeight() * 0.6) {
                findViewById<TextJavaCamerView>(R.id.cameraview).setMsgHorizontal("请靠近一些")
                return
            }
            findViewById<TextJavaCamerView>(R.id.cameraview).setMsgHorizontal("完成")
        }
        // The file is named by the current time in milliseconds, and the view is disabled so no
        // further frames are checked while the data request runs.
        infoImagePath = BitmapUtils.saveFile(bitmap, System.currentTimeMillis().toString() + ".jpg")
        findViewById<TextJavaCamerView>(R.id.cameraview).disableView()
        getP().getkData(infoImagePath)

    }

    /**
     * 加载 OpenCV
     */
    private fun initLoadOpenCV() {
        // If OpenCV cannot be loaded from the app's bundled library, it loads through the async
        // manager; otherwise the callback is called at once with SUCCESS, so both paths continue
        // in the same place.
        if (!OpenCVLoader.initDebug()) {
            OpenCVLoader.initAsync(
                "3.4.11",
                applicationContext,
                mLoaderCallback
            )
        } else {
            mLoaderCallback?.onManagerConnected(LoaderCallbackInterface.SUCCESS)
        }
    }

    /**
     * The manual capture path stops the view first, then saves the crop without running the model
     * or any placement check.
     */
    fun captRequestDate(mat: Mat) {
        findViewById<TextJavaCamerView>(R.id.cameraview).disableView()
        val crop: Mat = Mat(mat, this.captRect)
        val bitmap = Bitmap.createBitmap(captRect!!.width, captRect!!.height, Bitmap.Config.ARGB_8888)
        org.opencv.android.Utils.matToBitmap(crop, bitmap)
        infoImagePath = BitmapUtils.saveFile(bitmap, System.currentTimeMillis().toString() + ".jpg")
        getP().getkData(infoImagePath)
    }

    /**
     * This reports a fixed failure text through onSuccess, not a failure callback, and then closes
     * the screen.
     */
    fun errorCheckReceipt(errorMsg: String) {
        //出现错误 默认为发票且 返回错误数据
        jsonData.put("chaeck_receipt_state", "校验失败,服务器异常")
        jsonData.put("imgPath", infoImagePath)
        GarvoRixMax.receiptLinstener?.onSuccess(jsonData.toString())
        finish()
    }

    fun succerCheckReceipt(json: String) {
        jsonData.put("chaeck_receipt_state", json)
        jsonData.put("imgPath", infoImagePath)
        GarvoRixMax.receiptLinstener?.onSuccess(jsonData.toString())
        finish()
    }

    fun succerData(json: String) {
        // optJSONArray returns null when result is missing or is not an array, and that case is
        // handled the same way as an empty array.
        jsonData = JSONObject(json)
        val result = jsonData.optJSONArray("result")
        if (result == null || result.length() == 0) {
            onErrorData("未发现发票")
            return
        }
        val jsonObject = result.get(0) as JSONObject
        val type = jsonObject.optString("type")
        val invoice_number = jsonObject.optJSONObject("details").optString("number")
        val invoice_code = jsonObject.optJSONObject("details").optString("code")
        var check_code = jsonObject.optJSONObject("details").optString("check_code")
        // Only the last six characters are kept: a 20-character code keeps the characters at
        // positions 14 to 19.
        if (check_code.length > 6)
            check_code = check_code.substring(check_code.length - 6, check_code.length)
        var invoice_type = ""
        var money = ""
        // A type outside these six leaves invoice_type and money empty, and verifyReceipt is still
        // called with them.
        when (type) {
            "10100" -> {
                invoice_type = "01"
                money = jsonObject.optJSONObject("details").optString("pretax_amount")
            }
            "10101" -> {
                invoice_type = "04"
                money = jsonObject.optJSONObject("details").optString("pretax_amount")
            }
            "10102" -> {
                invoice_type = "10"
                money = jsonObject.optJSONObject("details").optString("pretax_amount")
            }
            "10103" -> {
                invoice_type = "11"
                money = jsonObject.optJSONObject("details").optString("pretax_amount")
            }
            "10104" -> {
                invoice_type = "03"
                money = jsonObject.optJSONObject("details").optString("pretax_amount")
            }
            "10105" -> {
                // 10104 and 10105 map to the same code, but 10105 takes total as the amount
                // instead of pretax_amount.
                invoice_type = "03"
                money = jsonObject.optJSONObject("details").optString("total")
            }
        }

        var date = jsonObject.optJSONObject("details").optString("date")
        // Removing the three Chinese date unit characters leaves the date as digits with no
        // separators.
        if (date.length > 0)
            date = date.replace("年", "").replace("月", "").replace("日", "")

        getP().verifyReceipt(
            invoice_type,
            invoice_number,
            invoice_code,
            check_code,
            money,
            date
        )
    }

    fun modelHaveDone(path: String?) {
        val result = tensorflowUtils.openSession(path)
        LogUtil.d("发票模型初始化", "结果" + result)

        // Any result other than 0 or 1 shows a toast and closes the screen, so frames are never
        // scored without an open session.
        if (result == 1 || result == 0) {
            modeIsDone = true
        } else {
            //失败强烈提示
            ToastUtilsShargoo.show(this, "模型初始化失败,请重试")
            finish()
        }

    }

    fun onErrorData(errorMsg: String) {
        // Only the retry button does anything: it runs initLoadOpenCV again, while closing the
        // dialog or the other button does nothing.
        DialogUtils.showErrorDialog(
            this,
            0,
            "失败",
            errorMsg,
            "重试",
            object : DialogUtils.OnClickListener {
                override fun onLeftClick() {
                    initLoadOpenCV()
                }

                override fun onClose() {

                }

                override fun onGightClick() {

                }
            })
    }

    fun openFlash() {
        // With no camera, the flash is switched off and the icon and label show the off state.
        if (findViewById<TextJavaCamerView>(R.id.cameraview).mCamera != null) {
            val mCamera = findViewById<TextJavaCamerView>(R.id.cameraview).mCamera
            mCamera?.let {
                val parameters = it.parameters
                // The flash is switched on only when the mode reads exactly off; any other value,
                // null included, takes the branch that switches it off.
                if (parameters.flashMode == Camera.Parameters.FLASH_MODE_OFF) {
                    findViewById<TextJavaCamerView>(R.id.cameraview).openFlash(true)
                    findViewById<ImageView>(R.id.iv_flash).setImageResource(R.mipmap.shargoo_open_flash)
                    findViewById<TextView>(R.id.tv_flash).setTextColor(
                        getResources().getColor(R.color.garvorix_title_blue
                        )
                    )
                } else {
                    findViewById<TextJavaCamerView>(R.id.cameraview).openFlash(false)
                    findViewById<ImageView>(R.id.iv_flash).setImageResource(R.mipmap.shargoo_close_flash)
                    findViewById<TextView>(R.id.tv_flash).setTextColor(getResources().getColor(R.color.garvorix_white))
                }
            }
        } else {
            findViewById<TextJavaCamerView>(R.id.cameraview).openFlash(false)
            findViewById<ImageView>(R.id.iv_flash).setImageResource(R.mipmap.shargoo_close_flash)
            findViewById<TextView>(R.id.tv_flash).setTextColor(getResources().getColor(R.color.garvorix_white))
        }
    }

}
