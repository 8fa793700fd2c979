/*
 * Drives SettingActivity as opened from the home screen. The merchant number screen rejects an
 * empty entry, saves a number to platformNo and closes, and after another pass through home
 * GarvoRixMax.platformNo holds it. Reset stores an empty string, and contact us opens a
 * WebViewActivity. Clearing the cache empties every _path preference and deletes every file under
 * externalCacheDir.
 */
package com.garvorix.maxproject.setting

import android.content.Context
import android.content.DialogInterface
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.common.WebViewActivity
import com.garvorix.maxproject.R
import com.garvorix.testsupport.launch
import com.garvorix.testsupport.openFromHome
import com.garvorix.testsupport.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("share_data", Context.MODE_PRIVATE)

    // home start downloads the stand-in's 8 models (besides the ios one) into the cache
    private fun modelsStored() = waitUntil { prefs.all.keys.count { it.endsWith("_version") } == 8 }

    private fun click(activity: SettingActivity, id: Int) = activity.findViewById<TextView>(id).performClick()

    @Test
    fun merchantNumberSavedSentAndResetAndContactUs() {
        val setting = launch<SettingActivity>(openFromHome("设置"))
        // Waits for the home start's model downloads to finish, so they cannot write model files
        // or preferences while the test runs.
        modelsStored()
        click(setting, R.id.tv_setting_merchant_no)
        // launch builds the activity from the intent that the settings row started through the
        // application.
        val merchant = launch<PlatformNoActivity>(shadowOf(app).nextStartedActivity)
        merchant.findViewById<Button>(R.id.btn_save).performClick()
        assertEquals("请输入商户号", ShadowToast.getTextOfLatestToast())
        merchant.findViewById<EditText>(R.id.et_platform_no).setText("M1234")
        merchant.findViewById<Button>(R.id.btn_save).performClick()
        assertEquals("M1234", prefs.getString("platformNo", ""))
        assertTrue(merchant.isFinishing)

        openFromHome("商务合作")
        assertEquals("M1234", GarvoRixMax.platformNo)

        click(setting, R.id.tv_reply_default)
        // Reset keeps the key with an empty value; if the key were removed, the null default would
        // show through.
        assertEquals("", prefs.getString("platformNo", null))

        click(setting, R.id.tv_contact_us)
        val web = launch<WebViewActivity>(shadowOf(app).nextStartedActivity)
        assertEquals("示例公司", web.findViewById<TextView>(R.id.tv_title).text)
        // lastLoadedUrl records the URL that was handed to the WebView, not that a page finished
        // loading.
        assertEquals("https://www.company.example/#/", shadowOf(web.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }

    @Test
    fun clearCacheEmptiesModelPathsAndFiles() {
        val setting = launch<SettingActivity>(openFromHome("设置"))
        modelsStored()
        // A file inside a subfolder checks that clearing also reaches nested directories.
        File(app.externalCacheDir, "saveimg").mkdirs()
        File(app.externalCacheDir, "saveimg/shot.jpg").writeText("x")

        click(setting, R.id.tv_cache)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "清空成功" }
        val paths = prefs.all.filterKeys { it.endsWith("_path") }
        // isNotEmpty keeps all() from passing on a map that has no _path keys at all.
        assertTrue(paths.isNotEmpty() && paths.values.all { it == "" })
        // walk() visits nested folders; the folders themselves may remain, but no file may.
        assertTrue(app.externalCacheDir!!.walk().none { it.isFile })
    }
}
