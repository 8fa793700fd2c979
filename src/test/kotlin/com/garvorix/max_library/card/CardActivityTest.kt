/*
 * Runs the business-card scanner end to end: it records outgoing requests, opens the scanner from
 * the home screen, taps capture and delivers one camera frame carrying an OCR reply, then expects
 * the recognition POST and a finished scanner. The intent the scanner started must host
 * CardFragment with a JSON payload naming the saved, non-empty image. Launching that intent fills
 * the edit fields, where multi-valued lists come back joined with a full-width comma.
 */
package com.garvorix.max_library.card

import android.graphics.Rect
import android.widget.EditText
import android.widget.ImageView
import com.garvorix.max_library.R
import com.garvorix.maxproject.card.CardFragment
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
class CardActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Clears the process-wide default ResponseCache after each test so the recording set up by
     * recordRequests does not reach later tests.
     */
    @After
    fun stopRecording() = ResponseCache.setDefault(null)

    @Test
    fun capturedCardIsRecognisedAndShownWithListsJoined() {
        val requests = recordRequests()
        val activity = launchFromHome<CardActivity>("名片识别")
        // trimMargin strips the leading "|" margin of the second line; the line break left between
        // JSON members is plain whitespace, so the text still parses as one object.
        val ocr = """{"ocr":{"name":"李明","company":["远航科技","远航集团"],"department":["研发部"],"title":["经理","工程师"],
            |"tel_cell":["13800000000","13900000000"],"tel_work":["010-1234567"],"addr":["北京市海淀区"],"email":["li@yh.cn"]}}""".trimMargin()
        activity.findViewById<ImageView>(R.id.iv_capt).performClick()
        // The reply covers a 220x220 square, 210..430 by 130..350, centred on (320, 240) of the
        // 640x480 frame.
        frame(activity.findViewById(R.id.camera), scene(640, 480, Rect(210, 130, 430, 350) to ocr))
        waitUntil { activity.isFinishing }
        assertTrue(requests.contains("POST /gauss/api/business_card_ocr_v2.json"))

        val host = shadowOf(app).nextStartedActivity
        assertEquals(listOf(CardFragment::class.java.name), host.getStringArrayListExtra("fragments"))
        val json = JSONObject(host.getStringArrayListExtra("datas")!![0])
        assertEquals(activity.saveImagePath, json.getString("imgPath"))
        assertTrue(File(json.getString("imgPath")).length() > 0)

        val display = launch<FragmentHostActivity>(host)
        fun field(id: Int) = display.findViewById<EditText>(id).text.toString()
        assertEquals("李明", field(R.id.edit_name))
        // Two-entry lists are joined with "，", while one-entry lists such as the department show
        // the entry alone.
        assertEquals("远航科技，远航集团", field(R.id.edit_company))
        assertEquals("研发部", field(R.id.edit_department))
        assertEquals("经理，工程师", field(R.id.edit_title))
        assertEquals("13800000000，13900000000", field(R.id.edit_tel_cell))
        assertEquals("010-1234567", field(R.id.edit_tel_work))
        assertEquals("北京市海淀区", field(R.id.edit_addr))
        assertEquals("li@yh.cn", field(R.id.edit_email))
    }
}
