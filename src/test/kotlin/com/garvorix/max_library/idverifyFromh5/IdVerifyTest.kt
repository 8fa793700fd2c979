/*
 * Drives the identity check in Robolectric from the home screen through the input form, the
 * details screen, the live check and the success page, and checks each route's outcome. Most tests
 * reuse the livecheck helpers: startLiveCheck opens the check and runs out its countdown,
 * passLiveCheck feeds mouth frames whose scene text carries PERSON as extra keys, and nextStarted
 * picks up each activity a step starts. The @After settle call lets one test's frames and
 * callbacks end before the next test begins. Other tests cover the form's rejections, a server
 * that can't be reached, a name that doesn't match, and the H5 route.
 */
package com.garvorix.max_library.idverifyFromh5

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.garvorix.max_library.R
import com.garvorix.max_library.common.SuccessActivity
import com.garvorix.max_library.livecheck.LiveCheckActivity
import com.garvorix.max_library.livecheck.face
import com.garvorix.max_library.livecheck.latestMsgDialog
import com.garvorix.max_library.livecheck.nextStarted
import com.garvorix.max_library.livecheck.passLiveCheck
import com.garvorix.max_library.livecheck.settle
import com.garvorix.max_library.livecheck.startLiveCheck
import com.garvorix.max_library.livecheck.text
import com.garvorix.max_library.net.Api
import com.garvorix.testsupport.launch
import com.garvorix.testsupport.openFromHome
import com.garvorix.testsupport.standIn
import com.garvorix.testsupport.waitUntil
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File

private const val NAME = "张三"
private const val IDNO = "110101199003071234"
/**
 * PERSON starts with a comma because face() puts its extra text straight after the closing brace
 * of the "tf" object, inside the outer braces. For example, face(extra = PERSON) ends in
 * ...\"},\"person\":{...}}. Without the comma the scene JSON would not parse.
 */
private const val PERSON = ",\"person\":{\"name\":\"$NAME\",\"idCard\":\"$IDNO\"}"

@RunWith(RobolectricTestRunner::class)
class IdVerifyTest {
    @After
    fun finishLiveCheck() = settle()

    /**
     * Fills both fields and presses next on the same activity. It returns that activity so a call
     * can be chained into launch or shadowOf. Whether anything is started depends on the form's
     * own checks.
     */
    private fun fill(a: IdInputInfoActivity, name: String, idno: String): IdInputInfoActivity {
        a.findViewById<EditText>(R.id.edit_name).setText(name)
        a.findViewById<EditText>(R.id.edit_idno).setText(idno)
        a.findViewById<View>(R.id.btn_next).performClick()
        return a
    }

    @Test
    fun matchOpensSuccessAndBackReportsToTheListener() {
        fill(launch(openFromHome("身份认证")), NAME, IDNO)
        val details = launch<IdInputInfoDetialsActivity>(nextStarted())
        // The details screen masks both values. Only the last character of the name is kept. Of
        // the 18-digit number, only the first two and last two digits are kept, with 14 stars
        // between them.
        assertEquals("*三, 11**************34", details.findViewById<TextView>(R.id.tv_name_mubner).text.toString())
        details.findViewById<View>(R.id.btn_next).performClick()
        passLiveCheck(startLiveCheck(nextStarted()), PERSON)
        val success = nextStarted()
        assertEquals("身份认证", success.getStringExtra("title"))
        launch<SuccessActivity>(success).findViewById<View>(R.id.text_back).performClick()
        // The result of the back tap is read from the latest toast as JSON with name, idNo and
        // image.
        val data = JSONObject(ShadowToast.getTextOfLatestToast())
        assertEquals(NAME to IDNO, data.getString("name") to data.getString("idNo"))
        // No log message may contain the full ID number.
        assertTrue(ShadowLog.getLogs().none { IDNO in it.msg })
        assertTrue(File(data.getString("image")).isFile)
    }

    @Test
    fun unreachableServerShowsTheFailure() {
        openFromHome("身份认证")
        val a = startLiveCheck(Intent(RuntimeEnvironment.getApplication(), LiveCheckActivity::class.java)
            .putExtra("name", NAME).putExtra("idno", IDNO))
        // The base URL is switched to port 1 only after modeIsDone, so the model load is already
        // finished and only the later call goes to the address where the test expects failure.
        waitUntil(30000) { a.modeIsDone }
        Api.API_BASE_URL_2 = "http://127.0.0.1:1/"
        passLiveCheck(a, PERSON)
        assertEquals("身份认证失败", latestMsgDialog().text(R.id.tv_dialog_title))
    }

    @Test
    fun mismatchShowsFailureWhoseRightButtonStartsAgain() {
        openFromHome("身份认证")
        // The name here differs from the one in PERSON's scene keys, and the test expects the
        // mismatch dialog.
        val live = Intent(RuntimeEnvironment.getApplication(), LiveCheckActivity::class.java)
            .putExtra("name", "李四").putExtra("idno", IDNO)
        val a = startLiveCheck(live)
        passLiveCheck(a, PERSON)
        val dialog = latestMsgDialog()
        assertEquals("身份认证失败" to "姓名或身份证号与人脸不符",
            dialog.text(R.id.tv_dialog_title) to dialog.text(R.id.tv_dialog_message))
        dialog.findViewById<View>(R.id.tv_dialog_yes).performClick()
        // The right button (tv_dialog_yes) must start the input form again and finish the live
        // check.
        assertEquals(IdInputInfoActivity::class.java.name, nextStarted().component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun formChecks() {
        val a = launch<IdInputInfoActivity>(Intent(RuntimeEnvironment.getApplication(), IdInputInfoActivity::class.java))
        // Each case fills the form once and expects its own toast: an empty name, an empty number,
        // a one-character name, and a 14-digit number. After all four cases, no activity may have
        // been started.
        for ((input, msg) in listOf(("" to IDNO) to "姓名不能为空", (NAME to "") to "身份证号不能为空",
                ("张" to IDNO) to "姓名格式错误", (NAME to "11010119900307") to "身份证号格式错误")) {
            fill(a, input.first, input.second)
            assertEquals(msg, ShadowToast.getTextOfLatestToast())
        }
        assertEquals(null, shadowOf(a).nextStartedActivity)
    }

    @Test
    fun h5RouteLoadsTheUrlTheServerGives() {
        val base = standIn()
        // The isH5 extra makes the form start IdVerifyWebActivity instead of the details screen.
        val intent = Intent(RuntimeEnvironment.getApplication(), IdInputInfoActivity::class.java).putExtra("isH5", true)
        val web = launch<IdVerifyWebActivity>(shadowOf(fill(launch(intent), NAME, IDNO)).nextStartedActivity)
        val view = web.findViewById<WebView>(R.id.webview)
        // The URL is loaded only after an asynchronous step, so the test polls lastLoadedUrl
        // before comparing it with standIn()'s base.
        waitUntil { shadowOf(view).lastLoadedUrl != null }
        assertTrue(shadowOf(view).lastLoadedUrl.startsWith(base + "set/identity_verify/"))
    }
}
