/*
 * Runs a splash countdown that shows the seconds left, then opens LoginActivity and finishes
 * itself. Each onResume starts a new 3-second timer, resets the label and restyles the system
 * bars. onPause cancels the timer, so leaving the screen stops the move to login, and returning
 * starts again from 3.
 */
package com.garvorix.maxproject

import app.view.bar.SystemBarStyler
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.WindowManager
import android.widget.TextView
import com.garvorix.max_library.base.BaseActivity
import com.garvorix.maxproject.activity.LoginActivity

class LaunchActivity : BaseActivity<LaunchActivityP>() {

    override fun getLayoutId(): Int {
        return R.layout.activity_launch
    }

    override fun initData(savedInstanceState: Bundle?) {
    }

    override fun newP(): LaunchActivityP{
        return LaunchActivityP()
    }

    /**
     * Holds the running timer, or null when none is running; both onPause and onFinish clear it.
     */
    var countDownTimer: CountDownTimer? = null
    override fun onPause() {
        super.onPause()
        countDownTimer?.cancel()
        countDownTimer = null
    }

    /**
     * 开始倒计时
     */
    fun startCountDown(second: Int) {
        // For second = 3 this runs 3000 ms and ticks every 1000 ms; the label uses integer
        // division, so 2999 ms left shows 2.
        countDownTimer = object : CountDownTimer(second.toLong() * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val tv_time = findViewById<TextView>(R.id.tv_time)
                tv_time.text = "剩余时间" + (millisUntilFinished / 1000).toString() + "秒"
            }

            override fun onFinish() {
                if (countDownTimer != null) {
                    countDownTimer!!.cancel()
                    countDownTimer = null
                }
                val intent = Intent(this@LaunchActivity, LoginActivity::class.java)
                startActivity(intent)
                this@LaunchActivity.finish()
            }
        }
        // Starts the timer only after it is stored in the field, because onPause and onFinish
        // reach it through that field.
        countDownTimer!!.start()
    }

    override fun onResume() {
        super.onResume()
        startCountDown(3)
        // Sets the label to the full 3 seconds at once, since the first tick is handled later.
        val tv_time = findViewById<TextView>(R.id.tv_time)
        tv_time.text = "剩余时间" + 3.toString() + "秒"
        SystemBarStyler.with(this).statusBarColor("#0d1E2D").statusBarDarkFont(true).fitsSystemWindows(true).keyboardEnable(true).keyboardMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE).init()
    }
}
