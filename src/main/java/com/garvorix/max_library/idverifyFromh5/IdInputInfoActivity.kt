/*
 * Collects a name and ID number, checks them locally, and passes both on as the string extras
 * "name" and "idno". When the launching intent carries isH5 true they go to IdVerifyWebActivity;
 * otherwise they go to IdInputInfoDetialsActivity. Invalid input stops the click with a toast and
 * no navigation. The screen closes itself after the non-H5 hand-off, or when a result with
 * IDVERIFY_CODE and RESULT_OK comes back.
 */
package com.garvorix.max_library.idverifyFromh5

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseActivity
import com.garvorix.max_library.common.route.StartUtlis
import jmvp.utils.ToastUtilsShargoo
import kotlinx.android.synthetic.main.activity_id_input_info.*

class IdInputInfoActivity : BaseActivity<PInputIdInfo>() {
    // Request code that onActivityResult compares against before closing this screen.
    val IDVERIFY_CODE = 1 //验证请求码
    override fun getLayoutId(): Int {
        return R.layout.activity_id_input_info
    }

    override fun newP(): PInputIdInfo {
        return PInputIdInfo()
    }

    override fun initData(savedInstanceState: Bundle?) {
        btn_next.setBackgroundColor(Color.parseColor("#419FFF"))
        text_close.setOnClickListener {
            finish()
        }
        // Checks run in order and the first failure wins: blank fields first, then lengths, so a
        // blank name never reaches the length check.
        btn_next.setOnClickListener {
            if (edit_name.text.isNullOrBlank()) {
                ToastUtilsShargoo.Toast(context, "姓名不能为空")
                return@setOnClickListener
            }
            if (edit_idno.text.isNullOrBlank()) {
                ToastUtilsShargoo.Toast(context, "身份证号不能为空")
                return@setOnClickListener
            }
            if (edit_name.text.length < 2) {
                ToastUtilsShargoo.Toast(context, "姓名格式错误")
                return@setOnClickListener
            }

            // Only a minimum length is enforced: 17 characters fail, while 18 or more pass with no
            // further format check.
            if (edit_idno.text.length < 18) {
                ToastUtilsShargoo.Toast(context, "身份证号格式错误")
                return@setOnClickListener
            }
            // isH5 defaults to false when the extra is absent, so a plain launch goes to the
            // details screen, and the H5 branch leaves this screen open.
            if (intent.getBooleanExtra("isH5",false)){
                StartUtlis.build(IdVerifyWebActivity::class.java)
                    .putString("name", edit_name.text.toString())
                    .putString("idno", edit_idno.text.toString())
                    .navigation(context)
            }else{
                StartUtlis.build(IdInputInfoDetialsActivity::class.java)
                    .putString("name", edit_name.text.toString())
                    .putString("idno", edit_idno.text.toString())
                    .navigation(context)
                finish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == IDVERIFY_CODE && resultCode == RESULT_OK) {
            finish()
        }
    }

}
