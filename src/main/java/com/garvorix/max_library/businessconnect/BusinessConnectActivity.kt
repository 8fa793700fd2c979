/*
 * Form screen for a business contact request. Name, mobile and company must be non-blank; they are
 * checked in that order, and the first blank field stops submission with a toast. Email, job and
 * need may be empty and are sent as typed. The presenter calls postSuccess once the server reports
 * success, which shows a toast and closes the screen.
 */
package com.garvorix.max_library.businessconnect

import android.graphics.Color
import android.os.Bundle
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseActivity
import jmvp.utils.ToastUtilsShargoo
import kotlinx.android.synthetic.main.activity_business_connect.*

class BusinessConnectActivity : BaseActivity<PBusinessConnect>() {
    override fun getLayoutId(): Int {
        return R.layout.activity_business_connect
    }

    override fun initData(savedInstanceState: Bundle?) {
        text_close.setOnClickListener {
            finish()
        }
        btn_ensure.setBackgroundColor(Color.parseColor("#419FFF"))
        btn_ensure.setOnClickListener {
            if (edit_name.text.isNullOrBlank()){
                ToastUtilsShargoo.Toast(context,"姓名不能为空")
                return@setOnClickListener
            }
            if (edit_mobile.text.isNullOrBlank()){
                ToastUtilsShargoo.Toast(context,"手机号不能为空")
                return@setOnClickListener
            }
            if (edit_company.text.isNullOrBlank()){
                ToastUtilsShargoo.Toast(context,"公司名称不能为空")
                return@setOnClickListener
            }
            // Because p is called with a safe call, a click does nothing after validation if no
            // presenter is attached.
            p?.postMsg(edit_name.text.toString(),
                edit_mobile.text.toString(),
                edit_company.text.toString(),
                edit_mail.text.toString(),
                edit_job.text.toString(),
                edit_need.text.toString()
            )
        }

    }

    override fun newP(): PBusinessConnect {
        return PBusinessConnect()
    }

    fun postSuccess(){
        ToastUtilsShargoo.Toast(context,"提交成功")
        finish()
    }
}
