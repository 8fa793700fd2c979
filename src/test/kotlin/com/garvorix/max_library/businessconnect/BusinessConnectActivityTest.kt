/*
 * Checks the business cooperation form opened from "商务合作". Submitting with a field empty toasts
 * that field's message, going through name, mobile and company in turn. Only a complete form is
 * sent, which closes the screen with "提交成功".
 */
package com.garvorix.max_library.businessconnect

import android.widget.Button
import android.widget.EditText
import com.garvorix.max_library.R
import com.garvorix.testsupport.launch
import com.garvorix.testsupport.openFromHome
import com.garvorix.testsupport.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BusinessConnectActivityTest {
    @Test
    fun eachMissingFieldToastsThenFullFormIsSent() {
        val activity = launch<BusinessConnectActivity>(openFromHome("商务合作"))
        val submit = activity.findViewById<Button>(R.id.btn_ensure)
        // Each round submits first and expects the message for the first still-empty field. It
        // then fills that field, so the next submit moves on to the next field.
        for ((field, value, message) in listOf(
            Triple(R.id.edit_name, "张三", "姓名不能为空"),
            Triple(R.id.edit_mobile, "13800000000", "手机号不能为空"),
            Triple(R.id.edit_company, "示例公司", "公司名称不能为空"))) {
            submit.performClick()
            assertEquals(message, ShadowToast.getTextOfLatestToast())
            activity.findViewById<EditText>(field).setText(value)
        }
        submit.performClick()
        // The success toast is read only after the screen is finishing, so it is the message from
        // the last submit.
        waitUntil { activity.isFinishing }
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast())
    }
}
