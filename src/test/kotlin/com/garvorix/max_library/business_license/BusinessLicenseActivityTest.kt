/*
 * Checks the business licence scanner opened from "营业执照识别". A capture frame carrying a licence
 * answer must be sent to the licence OCR endpoint. The scanner then finishes and starts
 * FragmentHostActivity with BusinessLicenseFragment and the saved image. All ten values must end
 * up in their edit texts. The fields list feeds both the answer and the final checks.
 */
package com.garvorix.max_library.business_license

import android.graphics.Rect
import android.widget.EditText
import android.widget.ImageView
import com.garvorix.max_library.R
import com.garvorix.maxproject.business_license.BusinessLicenseFragment
import com.garvorix.maxproject.home.FragmentHostActivity
import com.garvorix.testsupport.frame
import com.garvorix.testsupport.launch
import com.garvorix.testsupport.launchFromHome
import com.garvorix.testsupport.recordRequests
import com.garvorix.testsupport.scene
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
import java.io.File
import java.net.ResponseCache

@RunWith(RobolectricTestRunner::class)
class BusinessLicenseActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The default ResponseCache is set back to null after every test, so nothing set here reaches
     * the next test.
     */
    @After
    fun stopRecording() = ResponseCache.setDefault(null)

    @Test
    fun capturedLicenceIsRecognisedAndShown() {
        val requests = recordRequests()
        val activity = launchFromHome<BusinessLicenseActivity>("营业执照识别")
        // display field -> value; its ocr key is the field's name after "edit_" with a small first letter
        val fields = listOf(
            R.id.edit_RegNum to "91110000123456789X",
            R.id.edit_Name to "远航科技有限公司",
            R.id.edit_Type to "有限责任公司",
            R.id.edit_Address to "北京市海淀区",
            R.id.edit_Person to "李明",
            R.id.edit_Capital to "100万元",
            R.id.edit_SetDate to "2015-03-02",
            R.id.edit_Period to "长期",
            R.id.edit_ComposingForm to "-",
            R.id.edit_Business to "软件开发"
        )
        // Answer keys come from resource entry names: edit_RegNum gives regNum and edit_SetDate
        // gives setDate. Adding a field to the list therefore extends both the answer and the
        // check.
        val ocr = JSONObject().put("ocr", JSONObject(fields.associate { (id, value) ->
            app.resources.getResourceEntryName(id).removePrefix("edit_").replaceFirstChar { it.lowercase() } to value
        })).toString()
        activity.findViewById<ImageView>(R.id.iv_capt).performClick()
        // Tap first, then the frame, with the answer in the rectangle (190,110)-(450,370) of a
        // 640×480 scene.
        frame(activity.findViewById(R.id.camera), scene(640, 480, Rect(190, 110, 450, 370) to ocr))
        waitUntil { activity.isFinishing }
        assertTrue(requests.contains("POST /gauss/api/bizlicense_ocr.json"))

        val host = shadowOf(app).nextStartedActivity
        assertEquals(listOf(BusinessLicenseFragment::class.java.name), host.getStringArrayListExtra("fragments"))
        val json = JSONObject(host.getStringArrayListExtra("datas")!![0])
        // imgPath must be the scanner's own saveImagePath and name a non-empty file.
        assertEquals(activity.saveImagePath, json.getString("imgPath"))
        assertTrue(File(json.getString("imgPath")).length() > 0)

        val display = launch<FragmentHostActivity>(host)
        // Every value from the list must appear in its own edit text on the result screen.
        for ((id, value) in fields) assertEquals(value, display.findViewById<EditText>(id).text.toString())
    }
}
