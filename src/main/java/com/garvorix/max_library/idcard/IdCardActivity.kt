/*
 * Runs a two-sided ID card capture screen. Once camera and storage permissions are granted and
 * OpenCV is ready, the camera view is enabled. Each frame passed to runMode is cropped, scaled and
 * scored by the TensorFlow session that modelHaveDone opens on a background thread. The front
 * (class 3) must be accepted before the back (class 4). An accepted side must pass checkBorder and
 * a blur check, and its saved file path then blocks further captures of that side. When both sides
 * are saved, both bitmaps go to the presenter, and succerData merges the two results into
 * currentData, reports them as JSON to GarvoRixMax.idcard and closes the screen.
 */
package com.garvorix.max_library.idcard

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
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
import java.io.File
import kotlinx.android.synthetic.main.activity_id_card.*
import org.opencv.android.BaseLoaderCallback
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.Rect

class IdCardActivity : BaseActivity<PIdCard>() {
    val TAG: String = "IdCardActivity"

    override fun getLayoutId(): Int {
        return R.layout.activity_id_card
    }

    override fun newP(): PIdCard {
        return PIdCard()
    }

    /**
     * True while the front side is still awaited. It is written by the frame-processing thread and
     * by the retry dialog on the UI thread, hence volatile.
     */
    @Volatile
    var isFace: Boolean = true
    /**
     * Collects the fields from both recognition results. Front results fill identity fields and
     * back results fill validity and issuer, so it is complete only after both have arrived.
     */
    var currentData = DataBean()
    /**
     * Sets the camera listener before initLoadOpenCV can enable the view, so the first frames
     * already have a receiver.
     */
    override fun initData(savedInstanceState: Bundle?) {
        camera.setCvCameraViewListener(cvCameraViewListener)
        p.getModel("idcard_ocr_sdk")
        iv_close.setOnClickListener {
            finish()
        }
        initLoadOpenCV()
    }

    /**
     * 比较身份证面
     */
    @Volatile
    var renxiangALL: String = ""

    /**
     * 国徽面
     */
    @Volatile
    var guohuiAll: String = ""
    /**
     * Created lazily in modelHaveDone. runMode uses it without a check, so frames must not be
     * scored before it is initialized.
     */
    lateinit var tensorflowUtils: TensorflowUtils
    internal var modelCode: String? = ""
    var modeIsDone: Boolean = false// 模型是否加载完毕
    /**
     * Returns at once for a null or empty path. Otherwise it opens the session on the network
     * executor, so the UI thread is not blocked while the model loads.
     */
    fun modelHaveDone(path: String?, code: String) {
        if (path.isNullOrEmpty()) return
        AppExecutors.getInstance().networkIO().execute {
            LogUtil.d(TAG, "回调了加载模型子线程")
            modelCode = code
            LogUtil.i(TAG, "开始加载身份证模型～")
            val startTime = System.currentTimeMillis()
            // Reuses the existing instance if this callback runs more than once.
            if (!this::tensorflowUtils.isInitialized) {
                tensorflowUtils = TensorflowUtils()
            }
            val openSession = tensorflowUtils.openSession(path)
            val endTime = System.currentTimeMillis()
            LogUtil.i(TAG, "加载模型结束～$openSession,耗时${(endTime - startTime) / 1000}s$code")
            // Shares the activity lock with onDestroy. If the activity is already destroyed when
            // loading ends, the session is closed here; otherwise onDestroy closes it once
            // modeIsDone is set.
            synchronized(this) {
                modeIsDone = true
                if (isDestroyed) tensorflowUtils.closeSession()
            }
        }
        LogUtil.d(TAG, "回调了加载模型$path")
    }


    private val cvCameraViewListener = IdCardActivityCvCameraViewListenerClosure(this)

    override fun onDestroy() {
        super.onDestroy()
        if (camera != null) {
            camera.disableView()
            camera.releaseCamera()
        }
        // A session still loading is not closed here, because modeIsDone is false; modelHaveDone
        // closes it when it finishes.
        synchronized(this) {
            if (modeIsDone) {
                val closeSession = tensorflowUtils.closeSession()
                LogUtil.d(TAG, "释放模型资源${closeSession}")
            }
        }
    }


    /**
     * Only SUCCESS is handled, by enabling the camera view. Any other status leaves the camera
     * off.
     */
    private val mLoaderCallback = object : BaseLoaderCallback(this) {
        override fun onManagerConnected(status: Int) {
            when (status) {
                SUCCESS -> {
                    super.onManagerConnected(status)
                    camera.isFocusable = true
                    camera.setCameraPermissionGranted()
                    camera.enableView()
                }
            }
        }
    }

    /**
     * Set true by startAnimation's listener when the animation starts and false when it ends.
     */
    @Volatile
    var isAnimatRunning: Boolean = false
    /**
     * Scores one camera frame. It returns early for malformed model output, for a blurred crop, or
     * when the detected side is not wanted.
     */
    fun runMode(dst: Mat) {
        // The crop rectangles are computed from the first frame and reused. They are computed
        // again only when they are uninitialized or have zero size.
        if (!(this::rectidcard.isInitialized && this::saveidcard.isInitialized && rectidcard.width > 0 && rectidcard.height > 0 && saveidcard.height > 0)) {
            rectidcard =
                BitmapUtils.getCenterPreviewRect(camera, iv_round, dst)
            saveidcard =
                BitmapUtils.getCenterPreviewRect(
                    camera,
                    iv_round_alpha,
                    dst
                ) //画质大  保存用这个
        }
        val submat = Mat(dst, rectidcard)
        val bitmap = Bitmap.createBitmap(
            rectidcard.width,
            rectidcard.height,
            Bitmap.Config.ARGB_8888
        )
        Utils.matToBitmap(submat, bitmap)
        submat.release()
        // The model always receives a 400x240 image, whatever the size of the crop.
        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, 400, 240, true)
        val modelOutput =
            tensorflowUtils.runSession(
                BitmapUtils.bitmapToBase64(scaledBitmap),
                0
            )
        LogUtil.d(TAG, "身份证返回的数据为:$modelOutput")
        val outputValues = modelOutput.split(",")
        // The output must have 13 values: five class scores, then the eight values that
        // checkBorder reads at indices 5 to 12.
        if (outputValues.size != 13) {
            LogUtil.d(TAG, "返回数据长度不够认为数据不规范:$modelOutput")
            return
        }
        val classScores = outputValues.subList(0, 5)
        val maxScore = classScores.maxByOrNull { a -> a.toFloat() }
        LogUtil.d(TAG, "条件满足条件为:$classScores " + " $maxScore" + " 第几位满足：${classScores.indexOf(maxScore)}")
        // indexOf compares the strings, so tied scores pick the first. For example, scores
        // 0.1,0.0,0.0,0.7,0.2 give index 3, the front branch. Indices 0 to 2 ignore the frame.
        when (classScores.indexOf(maxScore)) {
            3 -> {
                // Because renxiangALL is empty only until the front is saved, the front is
                // accepted once.
                if (checkBorder(outputValues, dst) && renxiangALL.isEmpty()) {
                    val saveBitmap = Bitmap.createBitmap(
                        saveidcard.width,
                        saveidcard.height,
                        Bitmap.Config.ARGB_8888
                    )
                    val saveMat = Mat(dst, saveidcard)
                    Utils.matToBitmap(saveMat, saveBitmap)
                    saveMat.release()
                    // 模糊检测
                    if (BitmapUtils().checkImagVague(saveBitmap)) {
                        LogUtil.d("TAG", "图片模糊")
                        return
                    }
                    // A blurred crop returns before any state changes, so a later frame can try
                    // again.
                    renxiangBitmap = saveBitmap
                    renxiangALL = BitmapUtils.saveFile(
                        saveBitmap,
                        "${System.currentTimeMillis()}_all.jpg"
                    )
                    LogUtil.d(TAG, "保存的值为正面:" + outputValues)
                    runOnUiThread {
                        startAnimation(iv_id_fount)
                        switchToGuohui()
                        iv_id_fount.setImageBitmap(saveBitmap)
                    }
                    // Blocks this thread for 2 s while the animation runs, then switches to the
                    // back side by clearing isFace.
                    Thread.sleep(2000)
                    frame_index = 0
                    isFace = false
                }
            }
            4 -> {
                // Because isFace is tested first, the back is never accepted before the front.
                // checkBorder is also not called while isFace is true.
                if (!isFace && checkBorder(outputValues, dst) && guohuiAll.isEmpty()) {
                    val saveBitmap = Bitmap.createBitmap(
                        saveidcard.width,
                        saveidcard.height,
                        Bitmap.Config.ARGB_8888
                    )
                    val saveMat = Mat(dst, saveidcard)
                    Utils.matToBitmap(saveMat, saveBitmap)
                    saveMat.release()
                    LogUtil.d(TAG, "保存的值为反面:" + outputValues)
                    // 模糊检测
                    if (BitmapUtils().checkImagVague(saveBitmap)) {
                        LogUtil.d("TAG", "图片模糊")
                        return
                    }
                    guohuiBitmap = saveBitmap
                    guohuiAll = BitmapUtils.saveFile(
                        saveBitmap,
                        "${System.currentTimeMillis()}_all.jpg"
                    )
                    runOnUiThread {
                        iv_id_break.setImageBitmap(saveBitmap)
                        // Disabling the view stops further frames once the back is saved.
                        camera.disableView()
                    }
                    Thread.sleep(500)
                    if (renxiangALL.isNotEmpty() && guohuiAll.isNotEmpty() && renxiangBitmap != null && guohuiBitmap != null) {
                        // Type "0" marks the front and "1" the back, matching the branches in
                        // succerData.
                        p.getCardMsg(renxiangBitmap!!, "0")
                        p.getCardMsg(guohuiBitmap!!, "1")
                        showLoading()
                    }
                }
            }
        }

    }

    /**
     * Saves and uploads at most one rejected frame per side, under a fixed file name. Each counter
     * is raised before saving, so a failed upload is not retried.
     */
    private fun upBadImgFile(mat: Mat) {
        if (collectNumberFront >= 1 && collectNumberBack >= 1) return
        var saveFile: String = ""
        val saveBitmap = Bitmap.createBitmap(
            saveidcard.width,
            saveidcard.height,
            Bitmap.Config.ARGB_8888
        )
        val saveMat = Mat(mat, saveidcard)
        Utils.matToBitmap(saveMat, saveBitmap)
        saveMat.release()
        if (isFace && collectNumberFront < 1) {
            collectNumberFront++
            saveFile = BitmapUtils.saveFile(saveBitmap, "idcard_front.jpg")
        } else if (!isFace && collectNumberBack < 1) {
            collectNumberBack++
            saveFile = BitmapUtils.saveFile(saveBitmap, "idcard_back.jpg")
        } else {
            return
        }

        AliOssUtils.uploader.upImgOssFile(File(saveFile), "idCard") {
            LogUtil.d(TAG, "负样本采集$it")
        }
    }

    /**
     * 检查边框
     *
     */
    private fun checkBorder(data: List<String>, mat: Mat): Boolean {
        // Every bound is strict. For example, data[7] = 0.85 passes, while 0.8 or 0.95 fails.
        // Values that cannot be parsed throw NumberFormatException. Any failure sends the frame to
        // upBadImgFile.
        if (data[5].toFloat() > 0.1
            && (data[6].toFloat() > 0.1 && data[6].toFloat() < 0.9)
            && (data[7].toFloat() > 0.8 && data[7].toFloat() < 0.9)
            && data[8].toFloat() > 0.1
            && data[9].toFloat() > 0.1
            && (data[10].toFloat() > 0.8 && data[10].toFloat() < 0.9)
            && (data[11].toFloat() > 0.8 && data[11].toFloat() < 0.9)
            && (data[12].toFloat() > 0.8 && data[12].toFloat() < 0.9)
        ) {
            return true
        } else {
            upBadImgFile(mat)
            return false
        }
    }

    /**
     * 国徽面
     */
    var guohuiBitmap: Bitmap? = null

    /**
     * 人像面
     */
    var renxiangBitmap: Bitmap? = null

    /**
     * 人像面识别成功
     */
    var isFrontSuccer: Boolean = false

    /**
     * 国徽面识别成功
     */
    var isBackSuccer: Boolean = false
    /**
     * 展示动画
     */
    var animatorSet: AnimatorSet? = null
    /**
     * Moves the view from the guide frame to its own place over 1000 ms. It starts shifted so its
     * top-left corner sits at iv_round's centre, scaled to iv_round's size, then returns to zero
     * offset and scale 1.
     */
    fun startAnimation(view: View) {
        animatorSet = AnimatorSet()
        val translationYAnimator =
            ObjectAnimator.ofFloat(
                view,
                "translationY",
                -view.top.toFloat() + iv_round.top + iv_round.height / 2,
                0f
            )

        val translationXAnimator =
            ObjectAnimator.ofFloat(
                view,
                "translationX",
                -view.left.toFloat() + iv_round.left + iv_round.width / 2, 0f
            )
        // For example, iv_round 400 px high and the view 200 px high give a starting scaleY of
        // 2.0.
        val scaleYAnimator =
            ObjectAnimator.ofFloat(view, "scaleY", iv_round.height.toFloat() / view.height, 1f)
        val scaleXAnimator =
            ObjectAnimator.ofFloat(view, "scaleX", iv_round.width.toFloat() / view.width, 1f)
        animatorSet!!.playTogether(translationYAnimator, translationXAnimator, scaleXAnimator, scaleYAnimator)
        animatorSet!!.duration = 1000
        animatorSet!!.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                isAnimatRunning = false
            }

            override fun onAnimationStart(animation: Animator) {
                super.onAnimationStart(animation)
                isAnimatRunning = true
            }
        })
        animatorSet!!.start()
    }

    /**
     * Shows the back-side guide and prompts the user to align the back of the card with the frame.
     */
    fun switchToGuohui() {
        iv_guohui.visibility = View.VISIBLE
        iv_renxiang.visibility = View.GONE
        tv_msg_text.text = "请将身份证反面与边框对齐"
    }

    /**
     * Handles one recognition result. On failure it offers a retry that restarts capture, and
     * closing or cancelling the dialog ends the activity. On success it fills the fields for that
     * side.
     */
    fun succerData(img: Bitmap, res: IdCardResultBean, type: String) {
        if (!res.success) {
            stopLoading()
            DialogUtils.showErrorDialog(
                context,
                0,
                "身份证识别错误",
                res.message,
                "重新采集",
                object : DialogUtils.OnClickListener {
                    // Clears both saved paths and both success flags, so capture restarts from the
                    // front. initLoadOpenCV re-enables the camera view that was disabled after the
                    // back was saved.
                    override fun onLeftClick() {
                        renxiangALL = ""
                        guohuiAll = ""
                        isFace = true
                        isFrontSuccer = false
                        isBackSuccer = false
                        initLoadOpenCV()
                    }

                    override fun onGightClick() {

                    }

                    override fun onClose() {
                        finish()
                    }

                })
                .setOnCancelListener {
                    finish()
                }
            return
        }
        when (type) {
            "0" -> {
                isFrontSuccer = true
                currentData.id_no = res.data.id_no
                currentData.name = res.data.name
                currentData.address = res.data.address
                currentData.gender = res.data.gender
                currentData.race = res.data.race
                currentData.birth = res.data.birth
            }
            "1" -> {
                isBackSuccer = true
                currentData.valid_date = res.data.valid_date
                currentData.issued_by = res.data.issued_by
            }
        }
        // Results may arrive in either order. Only when both flags are set is the merged data
        // reported and the screen closed.
        if (isFrontSuccer && isBackSuccer) {
            stopLoading()
            GarvoRixMax.idcard?.onSuccess(Gson().toJson(currentData))
            finish()
        }

    }

    /**
     * rectidcard is the model input crop taken from iv_round. saveidcard, taken from
     * iv_round_alpha, is the larger crop that is saved and uploaded.
     */
    internal lateinit var rectidcard: Rect
    internal lateinit var saveidcard: Rect
    /**
     * If any requested permission is denied, the activity finishes.
     */
    private fun initLoadOpenCV() {
        requestPermissionsBase(object : PermissionsUtils.IPermissionsResult {
            override fun passPermissons() {
                // Loads OpenCV asynchronously only when the bundled native libraries fail to load.
                // Otherwise the callback is invoked directly with SUCCESS.
                if (!OpenCVLoader.initDebug()) {
                    OpenCVLoader.initAsync(
                        "3.4.11",
                        applicationContext,
                        mLoaderCallback
                    )
                } else {
                    mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS)
                }
            }

            override fun forbitPermissons() {
                finish()
            }

        }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /**
     * Reset to 0 when the front side is accepted.
     */
    var frame_index: Int = 0
    /**
     * Counts rejected front frames already uploaded by upBadImgFile, which stops at 1.
     */
    @Volatile
    var collectNumberFront: Int = 0

    @Volatile
    var collectNumberBack: Int = 0
}
