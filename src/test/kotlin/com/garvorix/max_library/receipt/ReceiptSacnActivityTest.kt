/*
 * Tests the single-invoice scanner: the guide text on its camera view, recognition, verification
 * and the result page it opens. Each frame is a QR scene whose JSON gives the "tf" key "8" string
 * (score, then four corner x,y pairs) and the "ocr" result. openScanner waits for modeIsDone
 * before any frame is sent. The private fields msg and isHorizontal of the camera view are read by
 * reflection. Results leave in the "datas" string list of the next started activity, and its first
 * entry is JSON carrying the verification state.
 */
package com.garvorix.max_library.receipt

import android.Manifest
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garvorix.max_library.R
import com.garvorix.max_library.net.Api
import com.garvorix.max_library.view.TextJavaCamerView
import com.garvorix.maxproject.home.FragmentHostActivity
import com.garvorix.testsupport.launch
import com.garvorix.testsupport.nv21
import com.garvorix.testsupport.openFromHome
import com.garvorix.testsupport.scene
import com.garvorix.testsupport.waitUntil
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ReceiptSacnActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun grant() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /**
     * Builds the scene JSON. The optional tf string has a score and four corners, and
     * ocr.res.result holds one invoice of type 10100 with its details. The tests pass null for tf
     * only after pressing the capture button.
     */
    private fun invoice(number: String, tf: String?) = JSONObject().apply {
        if (tf != null) put("tf", JSONObject().put("8", tf))
        put("ocr", JSONObject().put("res", JSONObject().put("result", JSONArray().put(JSONObject().put("type", "10100")
            .put("details", JSONObject().put("number", number).put("code", "3100201130")
                .put("check_code", "59372014836501234567").put("pretax_amount", "100.00")
                .put("total", "106.00").put("date", "2020年05月18日"))))))
    }.toString()

    /**
     * Reads a private field by reflection. A renamed field throws NoSuchFieldException.
     */
    private fun get(o: Any, name: String): Any? =
        o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)

    /** Opens the scanner from home and waits for its downloaded model. */
    private fun openScanner(): ReceiptSacnActivity {
        val scanner = launch<ReceiptSacnActivity>(openFromHome("发票识别"))
        waitUntil { get(scanner, "modeIsDone") == true }
        return scanner
    }

    /** Delivers the scene (a QR code holding [json]) as [times] camera frames (the model looks at every 10th). */
    private fun shoot(scanner: ReceiptSacnActivity, json: String, times: Int = 10) {
        // Rect(120, 40, 520, 440) is a 400x400 square centred in the 640x480 frame.
        val bytes = nv21(scene(640, 480, Rect(120, 40, 520, 440) to json))
        val view = scanner.findViewById<TextJavaCamerView>(R.id.cameraview)
        repeat(times) { shadowOf(view.mCamera).invokePreviewCallback(bytes) }
    }

    private fun shown(view: TextJavaCamerView) = get(view, "msg") to get(view, "isHorizontal")

    /**
     * Collects the text of every TextView under v, depth first.
     */
    private fun texts(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else listOfNotNull((v as? TextView)?.text?.toString())

    /**
     * nextStartedActivity removes the intent, so each started activity can be read only once.
     */
    private fun result(): JSONObject =
        JSONObject(shadowOf(app).nextStartedActivity.getStringArrayListExtra("datas")!![0])

    @Test
    fun recognisesVerifiesAndShowsInvoice() {
        val scanner = openScanner()
        // Score 0.99 with corners spanning x 0.1 to 0.9 and y 0.3 to 0.7 passes the guide. The
        // invoice is then recognised and verified, and the view ends showing "完成" with
        // isHorizontal false.
        shoot(scanner, invoice("12345678", "0.99,0.1,0.3,0.9,0.3,0.9,0.7,0.1,0.7"))
        waitUntil { scanner.isFinishing }
        assertEquals("完成" to false, shown(scanner.findViewById(R.id.cameraview)))
        val host = shadowOf(app).nextStartedActivity
        val data = JSONObject(host.getStringArrayListExtra("datas")!![0])
        assertEquals("核验一致", data.getString("chaeck_receipt_state"))
        assertTrue(File(data.getString("imgPath")).isFile)
        val page = launch<FragmentHostActivity>(host)
        assertTrue(texts(page.window.decorView).containsAll(listOf("发票识别结果", "发票真伪核验结果", "核验一致",
            "type", "10100", "number", "12345678", "code", "3100201130", "check_code", "59372014836501234567",
            "pretax_amount", "100.00", "total", "106.00", "date", "2020年05月18日")))
    }

    @Test
    fun cameraViewGuidesByScores() {
        val scanner = openScanner()
        val view = scanner.findViewById<TextJavaCamerView>(R.id.cameraview)
        // In these cases, isHorizontal is true exactly where the corner box is taller than it is
        // wide. For example, 0.5 wide by 0.8 high gives true, and 0.8 wide by 0.4 high gives
        // false. A score of 0.5 reports no invoice whatever the corners.
        for ((tf, expected) in listOf(
            "0.5,0.1,0.3,0.9,0.3,0.9,0.7,0.1,0.7" to ("未发现发票" to false),
            "0.92,0.25,0.1,0.75,0.1,0.75,0.9,0.25,0.9" to ("请保持发票完整" to true),
            "0.99,0.05,0.3,0.95,0.3,0.95,0.7,0.05,0.7" to ("请远离一些" to false),
            "0.99,0.1,0.1,0.4,0.1,0.4,0.2,0.1,0.2" to ("请靠近一些" to false),
            "0.99,0.2,0.05,0.8,0.05,0.8,0.95,0.2,0.95" to ("请远离一些" to true),
            "0.99,0.4,0.3,0.6,0.3,0.6,0.7,0.4,0.7" to ("请靠近一些" to true))) {
            shoot(scanner, JSONObject().put("tf", JSONObject().put("8", tf)).toString())
            waitUntil { shown(view) == expected }
        }
    }

    @Test
    fun captureButtonAfterSevenSecondsAndFailedVerification() {
        val scanner = openScanner()
        val capt = scanner.findViewById<View>(R.id.ll_capt)
        assertEquals(View.GONE, capt.visibility)
        // The capture button must stay hidden until 7 s of main-looper time have passed.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS)
        assertEquals(View.VISIBLE, capt.visibility)
        capt.performClick()
        // A single frame with no tf key follows the capture tap.
        shoot(scanner, invoice("87654321", null), 1)
        // the recognition call is on its way (model download + recognition); the verification call then fails
        val end = System.currentTimeMillis() + 10000
        // Polls netBuilderList for up to 10 s until two calls are listed, then points the base URL
        // at port 1. The state must then read the server-error text while the recognised number is
        // kept.
        while (scanner.netBuilderList.size < 2 && System.currentTimeMillis() < end) Thread.sleep(20)
        Api.API_BASE_URL_2 = "http://127.0.0.1:1/"
        waitUntil { scanner.isFinishing }
        val data = result()
        assertEquals("校验失败,服务器异常", data.getString("chaeck_receipt_state"))
        assertEquals("87654321", data.getJSONArray("result").getJSONObject(0).getJSONObject("details").getString("number"))
    }

    @Test
    fun landscapeCaptureIsRecognised() {
        // Landscape orientation with the capture button must still reach the verified state.
        RuntimeEnvironment.setQualifiers("+land")
        val scanner = openScanner()
        scanner.findViewById<View>(R.id.ll_capt).performClick()
        shoot(scanner, invoice("12345678", null), 1)
        waitUntil { scanner.isFinishing }
        assertEquals("核验一致", result().getString("chaeck_receipt_state"))
    }

    @Test
    fun answerWithoutResultShowsTheError() {
        val scanner = openScanner()
        // An ocr.res without result must show the error dialog and leave the scanner open.
        shoot(scanner, JSONObject().put("tf", JSONObject().put("8", "0.99,0.1,0.3,0.9,0.3,0.9,0.7,0.1,0.7"))
            .put("ocr", JSONObject().put("res", JSONObject())).toString())
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tv_dialog_message)?.text == "未发现发票" }
        assertTrue(!scanner.isFinishing)
    }
}
