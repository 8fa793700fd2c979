/*
 * Screen for entering the merchant number. On save, the typed text is stored through SPUtlis under
 * the key from SPUtlis.getPlatformNo() and the screen closes. If the field is empty, a prompt is
 * shown and the screen stays open. The close icon just finishes the activity.
 */
package com.garvorix.maxproject.setting

import app.mvp.present.setting.PlatformNoPresenter
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.garvorix.max_library.base.BaseActivity
import com.garvorix.max_library.util.SPUtlis
import com.garvorix.maxproject.R
import jmvp.utils.ToastUtilsShargoo

/**
 * 商户号
 */
class PlatformNoActivity : BaseActivity<PlatformNoPresenter>() {

    override fun getLayoutId(): Int {
        return R.layout.activity_set_merchant_no;
    }

    override fun newP(): PlatformNoPresenter {
        return PlatformNoPresenter()
    }

    override fun initData(savedInstanceState: Bundle?) {
        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.btn_save).setOnClickListener {
            // The text is read at click time, so it reflects the latest edits. Whitespace-only
            // input counts as non-empty and is saved.
            val mPlatformNo = findViewById<EditText>(R.id.et_platform_no).text
            if (!mPlatformNo.isNullOrEmpty()) {
                // SettingActivity's factory-reset row overwrites this same key with "".
                SPUtlis.put(this, SPUtlis.getPlatformNo(), mPlatformNo.toString())
                ToastUtilsShargoo.Toast(context, "保存成功")
                finish()
            }else{
                ToastUtilsShargoo.Toast(context, "请输入商户号")
            }
        }
    }
}
