/*
 * Shows a live OpenCV camera preview, and on a capture press turns the next frame into a JPEG cut
 * to the preview's size and sends its path on for recognition. initData registers the frame
 * listener and loads OpenCV. The loader callback then asks for camera and storage permissions
 * before enabling the view. The capture button and the camera thread share the downCapture flag,
 * and infoImagePath carries the saved file from capture to succerData, which returns the result
 * and closes the screen.
 */
package com.garvorix.max_library.bank_receipt

import android.Manifest
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import com.google.gson.Gson
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseActivity
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.util.BitmapUtils
import com.garvorix.max_library.util.DialogUtils
import com.garvorix.max_library.util.LogUtil
import com.garvorix.max_library.util.PermissionsUtils
import kotlinx.android.synthetic.main.activity_bank_recipt_scan.*
import org.opencv.android.BaseLoaderCallback
import org.opencv.android.CameraBridgeViewBase
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Core.ROTATE_90_CLOCKWISE
import org.opencv.core.Mat
import org.opencv.core.Rect

class BankReciptScanActivity : BaseActivity<PBankReciptScanActivity>() {
    val TAG: String = "BankReciptScanActivity"
    @Volatile
    var downCapture: Boolean = false // 是否点击了拍摄
    /**
     * Filled by imgJumpNext and copied into the result in succerData.
     */
    var infoImagePath: String = "" // 保存的截图路径

    /**
     * 截取指定区域 保存当前帧并交给 P 识别
     */
    private fun imgJumpNext(mat: Mat) {
        // The bitmap takes the crop's size, the smaller of frame and view in each axis, since
        // matToBitmap needs equal dimensions.
        val w = if (mat.width() > cameraview.width)
            cameraview.width else mat.width()
        val h = if (mat.height() > cameraview.height)
            cameraview.height else mat.height()
        val bitmap: Bitmap = Bitmap
            .createBitmap(w, h, Bitmap.Config.ARGB_8888)
        LogUtil.i(TAG, "转换前的的宽高w:${mat.width()} " +
                "h:${mat.height()} 地址为${mat.hashCode()}==$mat")
        // Centers the crop: a frame 1080 wide in a view 720 wide gives cx = (1080 - 720) / 2 = 180
        // and cw = 720; a frame narrower than the view keeps cx = 0 and its full width.
        val cx = if (mat.width() > cameraview.width) (mat.width() - cameraview.width) / 2 else 0
        val cy = if (mat.height() > cameraview.height) (mat.height() - cameraview.height) / 2 else 0
        val cw = if (mat.width() > cameraview.width) cameraview.width else mat.width()
        val ch = if (mat.height() > cameraview.height) cameraview.height else mat.height()
        val rect = Rect(cx, cy, cw, ch)
        // Mat(mat, rect) is a region of the frame, so only the centered part is copied into the
        // bitmap.
        Utils.matToBitmap(Mat(mat, rect), bitmap)
        // The file name is the current time in milliseconds, so each capture writes a new file.
        infoImagePath = BitmapUtils.saveFile(bitmap, System.currentTimeMillis().toString() + ".jpg")
        p.getData(infoImagePath)

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_bank_recipt_scan
    }

    override fun initData(savedInstanceState: Bundle?) {

        cameraview.setCvCameraViewListener(object : CameraBridgeViewBase.CvCameraViewListener2 {
            override fun onCameraViewStarted(width: Int, height: Int) {
            }

            override fun onCameraViewStopped() {
            }

            override fun onCameraFrame(inputFrame: CameraBridgeViewBase.CvCameraViewFrame?): Mat {
                if (inputFrame != null) {
                    val mat = inputFrame.rgba()// 获取帧的图像 rgb
                    if (mat != null) {
                        val mimat = Mat()
                        /** 竖屏需要旋转90° */
                        if (resources.configuration.orientation == ORIENTATION_PORTRAIT) {
                            Core.rotate(mat, mimat, ROTATE_90_CLOCKWISE) // 顺时针旋转90°
                        } else {
                            mat.copyTo(mimat)
                        }
                        // The flag is cleared here on the camera thread before posting, so later
                        // frames are not captured again. The crop runs on the UI thread, and the
                        // copy is released there after use, or at once when no capture is pending.
                        if (downCapture) {
                            downCapture = false
                            runOnUiThread {
                                imgJumpNext(mimat)
                                mimat.release()
                            }
                        } else {
                            mimat.release()
                        }
                        // The unrotated frame is what the preview draws.
                        return mat
                    }
                }
                // With no frame, an empty Mat is returned for drawing.
                return Mat()
            }
        })
        initLoadOpenCV()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        iv_close.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        btn_capat.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                downCapture = true
            }
        })


    }

    private var mLoaderCallback: BaseLoaderCallback? = object : BaseLoaderCallback(this) {
        override fun onManagerConnected(status: Int) {
            when (status) {
                // Only a successful load asks for permissions; a refusal closes the screen.
                LoaderCallbackInterface.SUCCESS -> {
                    requestPermissionsBase(object : PermissionsUtils.IPermissionsResult {
                        override fun passPermissons() {
                            cameraview.isFocusable = true
                            cameraview.setCameraPermissionGranted()
                            cameraview.enableView()
                        }

                        override fun forbitPermissons() {
                            finish()
                        }
                    }, Manifest.permission.CAMERA,
                                                  Manifest.permission
                                                      .WRITE_EXTERNAL_STORAGE,
                                                  Manifest.permission
                                                      .READ_EXTERNAL_STORAGE)

                }
            }
            // Every status, including success, is also passed to the base callback.
            super.onManagerConnected(status)
        }
    }

    private fun initLoadOpenCV() {
        // When the bundled library fails to load, loading goes through the asynchronous manager,
        // which calls the callback later; otherwise the success path runs at once.
        if (!OpenCVLoader.initDebug()) {
            OpenCVLoader.initAsync("3.4.11", applicationContext,
                                   mLoaderCallback)
        } else {
            mLoaderCallback?.onManagerConnected(LoaderCallbackInterface.SUCCESS)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the camera held by the preview.
        cameraview.releaseCamera()
    }

    fun onErrorData(errorcode: String, errorMsg: String) {
        // Shows the message in an error dialog and leaves the screen open.
        DialogUtils
            .showErrorDialog(this, 0, "失败", errorMsg, "重试", null)
    }

    /**
     * Adds the saved image path to the result, serializes it with Gson for the registered listener
     * if one is set, and then closes the screen.
     */
    fun succerData(bankJson: BankResBean) {
        // 返回识别结果并退出
        LogUtil.i(TAG, "收到数据银行回单数据$bankJson")
        bankJson.imgPath = infoImagePath
        GarvoRixMax.bankOcrLinstener?.run {
           this.onSuccess(Gson().toJson(bankJson))
        }
        finish()
    }

    override fun newP(): PBankReciptScanActivity {
        return PBankReciptScanActivity()
    }


}
