/*
 * Tests the continuous scanner, which collects invoices one after another and returns them as an
 * ordered list. capture feeds QR frames while pbCheckOver is true and returns the message dialog
 * that follows, and tap presses a dialog button by its label. Every activity a test opens goes
 * into scanners so that endModelThreads can wait for each model thread and quit its looper, then
 * renew the executor pool. Results leave in the "datas" list of the next started activity, one
 * JSON item per kept invoice, each with its code, state and upload id.
 */
package com.garvorix.max_library.receipt_multiple

import android.Manifest
import android.graphics.Rect
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.garvorix.max_library.R
import com.garvorix.max_library.util.AppExecutors
import com.garvorix.max_library.view.TextJavaCamerView
import com.garvorix.max_library.view.dialog.MsgShargooDialog
import com.garvorix.testsupport.launch
import com.garvorix.testsupport.nv21
import com.garvorix.testsupport.openFromHome
import com.garvorix.testsupport.scene
import com.garvorix.testsupport.waitUntil
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReceiptSacnMultipleActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Holds every scanner opened through open or buildActivity, and endModelThreads drains it.
     */
    private val scanners = ArrayList<ReceiptSacnMultipleActivity>()

    @Before
    fun grant() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /** Waits for the model download and ends the model thread's looper, so that nothing runs on after the test. */
    @After
    fun endModelThreads() {
        for (s in scanners) {
            // Waits for each scanner's model load and handler before quitting that handler's
            // looper.
            waitUntil { s.modeIsDone && s.checkPbThreadHandler != null }
            s.checkPbThreadHandler!!.looper.quitSafely()
        }
        // the pool thread keeps the quit Looper: a new pool, so that the next model thread can prepare its own
        AppExecutors.getInstance().shutdownNetWork()
    }

    /**
     * Launches the scanner and records it so its model thread is ended after the test.
     */
    private fun open(intent: android.content.Intent) = launch<ReceiptSacnMultipleActivity>(intent).also { scanners += it }

    /**
     * Every invoice scene carries a tf string that passes the guide, plus one ocr result with the
     * given number.
     */
    private fun invoice(number: String) = JSONObject().put("tf", JSONObject().put("8", "0.99,0.1,0.3,0.9,0.3,0.9,0.7,0.1,0.7"))
        .put("ocr", JSONObject().put("res", JSONObject().put("result", JSONArray().put(JSONObject().put("type", "10100")
            .put("details", JSONObject().put("number", number).put("code", "3100201130")
                .put("check_code", "59372014836501234567").put("pretax_amount", "100.00")
                .put("total", "106.00").put("date", "2020年05月18日")))))).toString()

    /** Shows the invoice to the camera until the model has found it; the dialog that follows. */
    private fun capture(scanner: ReceiptSacnMultipleActivity, number: String, json: String = invoice(number)): MsgShargooDialog {
        val bytes = nv21(scene(640, 480, Rect(120, 40, 520, 440) to json))
        val view = scanner.findViewById<TextJavaCamerView>(R.id.cameraview)
        waitUntil {
            val camera = view.mCamera
            // A frame is fed only while pbCheckOver is true and the camera is open. The wait ends
            // once a message dialog shows.
            if (camera != null && scanner.pbCheckOver) shadowOf(camera).invokePreviewCallback(bytes)
            ShadowDialog.getShownDialogs().any { it is MsgShargooDialog && it.isShowing }
        }
        // Returns the last message dialog still showing.
        return ShadowDialog.getShownDialogs().last { it is MsgShargooDialog && it.isShowing } as MsgShargooDialog
    }

    private fun MsgShargooDialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Looks for the label on the yes, center and cancel buttons in that order. It throws
     * NoSuchElementException if no button has that label.
     */
    private fun MsgShargooDialog.tap(button: String) =
        listOf(R.id.tv_dialog_yes, R.id.tv_dialog_center, R.id.tv_dialog_cancel).map { findViewById<TextView>(it) }
            .first { it.text == button }.performClick()

    @Test
    fun nextRecaptureAndFinishReturnTheListInOrder() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        val scanner = open(openFromHome("发票连续识别"))
        waitUntil { scanner.modeIsDone && scanner.checkPbThreadHandler != null }
        // "下一张" keeps invoice 1 and moves on, while "重新采集" drops invoice 2. The third capture is
        // therefore still numbered 2, and "完成" keeps it and finishes. The list must hold 00000001
        // and 00000003 in that order.
        for ((number, button, nth) in listOf(Triple("00000001", "下一张", 1), Triple("00000002", "重新采集", 2),
                Triple("00000003", "完成", 2))) {
            val dialog = capture(scanner, number)
            assertEquals("采集完成", dialog.text(R.id.tv_dialog_title))
            assertEquals("当前第${nth}张", dialog.text(R.id.tv_dialog_message))
            dialog.tap(button)
        }
        waitUntil { scanner.isFinishing }
        val list = shadowOf(app).nextStartedActivity.getStringArrayListExtra("datas")!!.map { JSONObject(it) }
        assertEquals(listOf("00000001", "00000003"),
            list.map { it.getJSONArray("result").getJSONObject(0).getJSONObject("details").getString("number") })
        for (item in list) {
            assertEquals("核验一致", item.getString("chaeck_receipt_state"))
            // Kept invoices carry code 200, while an answer without a result carries 201.
            assertEquals(200, item.getInt("code"))
            assertTrue(item.getString("upLoadId").isNotEmpty())
        }
    }

    @Test
    fun missingTokenOrDeviceIdToastsAndCloses() {
        // Without the device_id extra, the scanner must toast and finish at launch.
        val scanner = open(openFromHome("发票连续识别").apply { removeExtra("device_id") })
        assertEquals("Token或者设备id不能为空", ShadowToast.getTextOfLatestToast())
        assertTrue(scanner.isFinishing)
    }

    private fun firstResult() = JSONObject(shadowOf(app).nextStartedActivity.getStringArrayListExtra("datas")!![0])

    @Test
    fun landscapeCaptureIsKept() {
        RuntimeEnvironment.setQualifiers("+land")
        val scanner = open(openFromHome("发票连续识别"))
        waitUntil { scanner.modeIsDone && scanner.checkPbThreadHandler != null }
        scanner.findViewById<View>(R.id.ll_capt).performClick()
        capture(scanner, "00000005").tap("完成")
        waitUntil { scanner.isFinishing }
        // A landscape capture ended with "完成" must still come back verified.
        assertEquals("核验一致", firstResult().getString("chaeck_receipt_state"))
    }

    @Test
    fun answerWithoutResultComesBackAsAnError() {
        val scanner = open(openFromHome("发票连续识别"))
        waitUntil { scanner.modeIsDone && scanner.checkPbThreadHandler != null }
        capture(scanner, "", JSONObject(invoice("")).put("ocr", JSONObject().put("res", JSONObject())).toString()).tap("完成")
        waitUntil { scanner.isFinishing }
        val item = firstResult()
        // An ocr.res without result must come back as an item with code 201 and the error text.
        assertEquals("未发现发票", item.getString("errorMesager"))
        assertEquals(201, item.getInt("code"))
    }

    @Test
    fun closingTheScannerEndsItsModelThread() {
        // setup() runs create, start and resume. pause, stop and destroy must then end the model
        // thread within 5 s.
        val controller = Robolectric.buildActivity(ReceiptSacnMultipleActivity::class.java, openFromHome("发票连续识别")).setup()
        val scanner = controller.get().also { scanners += it }
        waitUntil { scanner.modeIsDone && scanner.checkPbThreadHandler != null }
        val thread = scanner.checkPbThreadHandler!!.looper.thread
        controller.pause().stop().destroy()
        thread.join(5000)
        assertFalse(thread.isAlive)
    }
}
