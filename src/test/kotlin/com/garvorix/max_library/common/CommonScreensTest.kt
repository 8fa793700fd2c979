/*
 * Checks the three shared result screens, each opened through its static open(...) and launched
 * from the intent it started. Before every test, all four GarvoRixMax listeners are replaced by
 * recorders that append one string per call to calls, so one expected list shows which listener
 * ran and with what. The success and error screens must each report once, to the listener matching
 * their title, when text_back finishes them.
 */
package com.garvorix.max_library.common

import android.webkit.WebView
import android.widget.TextView
import com.garvorix.max_library.R
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.interfaces.ResultLinstener
import com.garvorix.testsupport.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.app.Activity

@RunWith(RobolectricTestRunner::class)
class CommonScreensTest {
    /**
     * JUnit makes a new test instance for each test, so each starts with an empty list.
     */
    private val calls = mutableListOf<String>()

    private fun recorder(name: String) = object : ResultLinstener {
        override fun onSuccess(data: String?) { calls += "$name.onSuccess($data)" }
        override fun onError(code: Int, msg: String?) { calls += "$name.onError($code,$msg)" }
    }

    @Before
    fun listeners() {
        // Replacing every listener means a report sent to the wrong one still shows up in calls.
        GarvoRixMax.idcard = recorder("idcard")
        GarvoRixMax.liveListener = recorder("live")
        GarvoRixMax.MVRC = recorder("MVRC")
        GarvoRixMax.authentication = recorder("authentication")
    }

    private fun <T : Activity> started(): T = launch(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun back(activity: Activity) {
        activity.findViewById<TextView>(R.id.text_back).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun successShowsWhatItIsGivenAndReportsToItsTitle() {
        // The title given here routes the report to MVRC, and the data string arrives unchanged.
        SuccessActivity.open(0, "机动车登记证", "识别成功", "请查看结果", "{\"no\":\"1\"}")
        val activity = started<SuccessActivity>()
        assertEquals("机动车登记证", text(activity, R.id.tv_title))
        assertEquals("识别成功", text(activity, R.id.tv_msg_title))
        assertEquals("请查看结果", text(activity, R.id.tv_succer_msg))
        back(activity)
        assertEquals(listOf("MVRC.onSuccess({\"no\":\"1\"})"), calls)
    }

    @Test
    fun errorShowsWhatItIsGivenAndReportsToItsTitle() {
        // This title routes the report to live, carrying the code and message as given.
        ErrorActivity.open("活体验证", 201, "未检测到人脸")
        val activity = started<ErrorActivity>()
        assertEquals("活体验证", text(activity, R.id.tv_title))
        assertEquals("未检测到人脸", text(activity, R.id.tv_succer_msg))
        back(activity)
        assertEquals(listOf("live.onError(201,未检测到人脸)"), calls)
    }

    @Test
    fun webViewShowsTheGivenHtml() {
        WebViewActivity.open("授权书", "<p>个人信息使用授权书</p>")
        val activity = started<WebViewActivity>()
        assertEquals("授权书", text(activity, R.id.tv_title))
        // The page is loaded through loadDataWithBaseURL, so the shadow's last such call holds the
        // HTML and its MIME type.
        val loaded = shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadDataWithBaseURL
        assertEquals("<p>个人信息使用授权书</p>", loaded.data)
        assertEquals("text/html", loaded.mimeType)
    }
}
