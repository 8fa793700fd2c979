/*
 * Sets up a base activity that keeps the screen on, locks portrait orientation and styles the
 * system bars when created, and tracks work that must end with the screen. Network builds
 * registered through addNetCall and timers made by startDonwTime are held in lists. onDestroy
 * cancels and empties both lists and dismisses the shared loading dialog. showLoading and
 * stopLoading post their work to the UI thread, so any thread may call them. Permission checks go
 * through PermissionsUtils, and onRequestPermissionsResult forwards the system's answers to it.
 */
package com.garvorix.max_library.base

import app.view.bar.SystemBarStyler
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.CountDownTimer
import android.view.WindowManager
import com.garvorix.max_library.util.HttpURLBuild
import com.garvorix.max_library.util.LogUtil
import com.garvorix.max_library.util.PermissionsUtils
import com.garvorix.max_library.view.dialog.LoadingDialog2
import jmvp.mvp.IPresent
import jmvp.mvp.JActivity

/**
 * 1. 状态栏颜色设计
 * 2. 屏幕方向设置
 */
abstract class BaseActivity<P : IPresent<*>> : JActivity<P>() {
    /**
     * Created on first use and shared by showLoading, stopLoading and onDestroy, so the activity
     * holds at most one loading dialog.
     */
    private val loadingDialog by lazy { LoadingDialog2(this) }
    var netBuilderList = arrayListOf<HttpURLBuild>()
    var countDownTimers = arrayListOf<CountDownTimer>()
    var downTimeListener = arrayListOf<(Long, Boolean) -> Unit>()

    private fun initStatusBar() {
        SystemBarStyler.with(this)
                .statusBarColor(android.R.color.white)//设置状态栏颜色，不设置默认色为透明 can be a color或color resId param
                .statusBarDarkFont(true)//设置状态栏内容的颜色，需在状态栏颜色mean为true时才有效 param
                .fitsSystemWindows(true)//设置状态栏是否隐藏
                .keyboardEnable(true)//设置状态栏字体颜色是否暗 param
                .keyboardMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                .init()
    }

    /**
     * If the dialog is already visible, msg is ignored and the current text stays.
     */
    fun showLoading(msg: String = "加载中...") {
        runOnUiThread {
            if (!loadingDialog.isShowing) {
                loadingDialog.setMsg(msg)
                loadingDialog.show()
            }
        }
    }

    fun addNetCall(build: HttpURLBuild) {
        netBuilderList.add(build)
    }

    /**
     * Calls cancel on each registered build, then empties the list so a later call does nothing;
     * an empty list is skipped.
     */
    fun cancelAllBuild() {
        if (netBuilderList.size > 0) {
            for (i in 0 until netBuilderList.size) {
                netBuilderList.get(i).cancel()
            }
            netBuilderList.clear()
        }
    }

    fun cancelKeepSCreen() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * The keep-screen-on flag set here stays until cancelKeepSCreen clears it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        //屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState)
        initStatusBar()
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
    }

    override fun onDestroy() {
        super.onDestroy()
        cancelAllBuild()
        if (countDownTimers.size > 0) {
            for (timer in countDownTimers) {
                timer.cancel()
                LogUtil.e("取消倒计时 ", "取消并移除倒计时")
            }
            countDownTimers.clear()
        }
        loadingDialog.dismiss()
    }

    fun requestPermissionsBase(passPermissons: () -> Unit, forbitPermissons: () -> Unit, vararg permissionName: String) {
        PermissionsUtils.getInstance().chekPermissions(this, permissionName, object : PermissionsUtils.IPermissionsResult {
            override fun passPermissons() {
                passPermissons.invoke()
            }

            override fun forbitPermissons() {
                forbitPermissons.invoke()
            }
        })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionsUtils.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    /**
     * With no permission names it returns without using listener, so neither callback fires.
     */
    fun requestPermissionsBase(listener: PermissionsUtils.IPermissionsResult, vararg permissionName: String) {
        if (permissionName.isEmpty()) {
            return
        }
        PermissionsUtils.getInstance().chekPermissions(this, permissionName, listener)
    }

    fun startDonwTime(second: Float, listener: (Long, Boolean) -> Unit): CountDownTimer {
        // The duration is 1000 × second milliseconds, with one tick per second; for example,
        // second = 2.5 gives a 2500 ms timer, and the Float product is truncated by toLong, so
        // second = 0.0005 gives 0.
        val timer = object : CountDownTimer((1000 * second).toLong(), 1000) {
            // Reports 0 with the finished flag set to true, then removes this timer from
            // countDownTimers so onDestroy does not cancel it again.
            override fun onFinish() {
                listener.invoke(0, true)
                cancel()
                countDownTimers.remove(this)
            }

            override fun onTick(millis: Long) {
                listener.invoke(millis, false)
            }
        }.start()
        downTimeListener.add(listener)
        countDownTimers.add(timer)
        return timer
    }

    fun stopLoading() {
        runOnUiThread {
            if (loadingDialog.isShowing)
                loadingDialog.dismiss()
        }
    }

    interface DonwTimeListener {
        fun onDonwTimeFinish()
    }
}
