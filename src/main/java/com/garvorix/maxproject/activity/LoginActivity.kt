/*
 * Shows the login screen, styles the status bar and soft-keyboard handling, and checks the two
 * text fields when the login button is tapped. A tap first rejects blank input with a toast. It
 * then opens GarvoRixMainActivity and closes itself only when both fields equal the literal
 * compared in the click handler; otherwise it shows an "incorrect account or password" toast.
 */
package com.garvorix.maxproject.activity

import app.view.bar.SystemBarStyler
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.garvorix.max_library.util.AliOssUtils
import com.garvorix.maxproject.R
import com.garvorix.maxproject.home.GarvoRixMainActivity
import jmvp.utils.ToastUtilsShargoo

class LoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        SystemBarStyler.with(this).apply {
            statusBarColor(android.R.color.white)
            statusBarDarkFont(true)
            fitsSystemWindows(true)
            keyboardEnable(true)
            // ADJUST_RESIZE makes the window shrink so the input fields stay visible above the
            // soft keyboard.
            keyboardMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            init()
        }

        findViewById<Button>(R.id.btn_login).setOnClickListener {

            // isNullOrEmpty only catches zero-length text, so a single space still passes this
            // check and goes on to the comparison.
            if (findViewById<EditText>(R.id.et_username).text.isNullOrEmpty() || findViewById<EditText>(R.id.et_password).text.isNullOrEmpty()){
                ToastUtilsShargoo.Toast(this@LoginActivity, "账号密码不能为空")
            }else{
                if (TextUtils.equals(findViewById<EditText>(R.id.et_username).text.toString(), "admin") && TextUtils.equals(findViewById<EditText>(R.id.et_password).text.toString(), "admin")){
                    val intent = Intent(this@LoginActivity, GarvoRixMainActivity::class.java)
                    startActivity(intent)

                    // finish() takes the login screen off the back stack, so pressing Back from
                    // the main screen does not return here.
                    finish()
                }else{
                    ToastUtilsShargoo.Toast(this@LoginActivity, "账号或者密码不正确")
                }
                val contentGMTTime = AliOssUtils.uploader.contentGMTTime
            }

        }


    }
}
