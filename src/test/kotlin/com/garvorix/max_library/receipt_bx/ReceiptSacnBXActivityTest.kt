/*
 * Tests the reimbursement scanner, which uploads each verified invoice under a reimbursement id
 * and stops at the maxNumber quota. recordUploads places a local HttpServer between the scanner
 * and the reimbursement server and keeps each request body in uploads. capture feeds QR frames
 * while pbCheckOver is true and returns the message dialog that follows, and tap presses a dialog
 * button by its label. Each test stores its activity in scanner so that end can wait for the model
 * thread, quit its looper, renew the executor pool and stop the recorder, in that order.
 */
package com.garvorix.max_library.receipt_bx

import android.Manifest
import android.graphics.Rect
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.garvorix.max_library.R
import com.garvorix.max_library.net.Api
import com.garvorix.max_library.util.AppExecutors
import com.garvorix.max_library.view.TextJavaCamerView
import com.garvorix.max_library.view.dialog.MsgShargooDialog
import com.garvorix.testsupport.launch
import com.garvorix.testsupport.nv21
import com.garvorix.testsupport.openFromHome
import com.garvorix.testsupport.scene
import com.garvorix.testsupport.waitUntil
import com.sun.net.httpserver.HttpServer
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
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ReceiptSacnBXActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set by each test that opens a scanner. When it is null, end skips the model-thread wait.
     */
    private var scanner: ReceiptSacnBXActivity? = null
    /**
     * Bodies are added on the recorder's handler thread and read on the test thread, hence a
     * copy-on-write list.
     */
    private val uploads = CopyOnWriteArrayList<String>()
    /**
     * Bound to loopback port 0 so the system picks a free port. JUnit creates a new instance, and
     * so a new server, for each test.
     */
    private val recorder = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    @Before
    fun grant() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /** Waits for the model download and ends the model thread's looper, so that nothing runs on after the test. */
    @After
    fun end() {
        scanner?.let { s ->
            waitUntil { s.modeIsDone && s.checkPbThreadHandler != null }
            // quitSafely lets messages that are already due run before the model thread's loop
            // ends.
            s.checkPbThreadHandler!!.looper.quitSafely()
        }
        // the pool thread keeps the quit Looper: a new pool, so that the next model thread can prepare its own
        AppExecutors.getInstance().shutdownNetWork()
        recorder.stop(0)
    }

    /** Passes the reimbursement server's calls on to [target] and keeps their bodies; its base URL. */
    private fun recordUploads(target: String): String {
        // For each request, the handler keeps the body, re-sends it as a POST to target plus the
        // path without its leading slash (so "/a/b" goes to target + "a/b"), copies token,
        // device_id and Content-Type, and returns the target's answer with status 200.
        recorder.createContext("/") { ex ->
            val body = ex.requestBody.readBytes()
            uploads += String(body)
            val c = URL(target + ex.requestURI.path.substring(1)).openConnection() as HttpURLConnection
            c.requestMethod = "POST"
            c.doOutput = true
            for (h in listOf("token", "device_id", "Content-Type")) ex.requestHeaders.getFirst(h)?.let { c.setRequestProperty(h, it) }
            c.outputStream.use { it.write(body) }
            val answer = c.inputStream.readBytes()
            ex.sendResponseHeaders(200, answer.size.toLong())
            ex.responseBody.use { it.write(answer) }
        }
        recorder.start()
        // The returned base URL ends in a slash so that request paths can be appended.
        return "http://127.0.0.1:${recorder.address.port}/"
    }

    private fun invoice(number: String) = JSONObject().put("tf", JSONObject().put("8", "0.99,0.1,0.3,0.9,0.3,0.9,0.7,0.1,0.7"))
        .put("ocr", JSONObject().put("res", JSONObject().put("result", JSONArray().put(JSONObject().put("type", "10100")
            .put("details", JSONObject().put("number", number).put("code", "3100201130")
                .put("check_code", "59372014836501234567").put("pretax_amount", "100.00")
                .put("total", "106.00").put("date", "2020年05月18日")))))).toString()

    /**
     * Returns the last message dialog still showing, or null if none is showing.
     */
    private fun shownDialog() = ShadowDialog.getShownDialogs().lastOrNull { it is MsgShargooDialog && it.isShowing } as MsgShargooDialog?

    /** Shows the invoice to the camera until the model has found it; the dialog that follows. */
    private fun capture(scanner: ReceiptSacnBXActivity, number: String, json: String = invoice(number)): MsgShargooDialog {
        val bytes = nv21(scene(640, 480, Rect(120, 40, 520, 440) to json))
        val view = scanner.findViewById<TextJavaCamerView>(R.id.cameraview)
        waitUntil {
            val camera = view.mCamera
            // A frame is fed only while pbCheckOver is true and the camera is open. The wait ends
            // once a message dialog shows.
            if (camera != null && scanner.pbCheckOver) shadowOf(camera).invokePreviewCallback(bytes)
            shownDialog() != null
        }
        return shownDialog()!!
    }

    private fun MsgShargooDialog.title() = findViewById<TextView>(R.id.tv_dialog_title).text.toString()

    /**
     * Looks for the label on the yes, center and cancel buttons in that order and clicks the first
     * match. It throws NoSuchElementException if no button has that label.
     */
    private fun MsgShargooDialog.tap(button: String) =
        listOf(R.id.tv_dialog_yes, R.id.tv_dialog_center, R.id.tv_dialog_cancel).map { findViewById<TextView>(it) }
            .first { it.text == button }.performClick()

    @Test
    fun uploadsWithReimbursementIdUntilTheQuotaIsReached() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        // With maxNumber 1 the first invoice is uploaded and the second hits the quota dialog. The
        // body must carry reimbursementId=R-7.
        val intent = openFromHome("发票报销识别").putExtra("reimbursementId", "R-7").putExtra("maxNumber", 1)
        // The base URL is swapped for the recorder before launch, so the scanner's uploads pass
        // through it.
        Api.INVOICE_BX_BASE_URL = recordUploads(Api.INVOICE_BX_BASE_URL)
        val s = launch<ReceiptSacnBXActivity>(intent).also { scanner = it }
        waitUntil { s.modeIsDone && s.checkPbThreadHandler != null }
        capture(s, "00000011").tap("下一张")
        // Waiting for successUploadNumber to reach 1 before the second capture means the quota
        // check sees the first upload.
        waitUntil { s.successUploadNumber == 1 }
        capture(s, "00000012").tap("下一张")
        val quota = shownDialog()!!
        assertEquals("剩余次数不足", quota.title())
        quota.tap("确定")
        waitUntil { s.isFinishing }
        val list = shadowOf(app).nextStartedActivity.getStringArrayListExtra("datas")!!.map { JSONObject(it) }
        assertEquals(1, list.size)
        assertEquals("00000011", list[0].getJSONArray("result").getJSONObject(0).getJSONObject("details").getString("number"))
        assertEquals("核验一致", list[0].getString("chaeck_receipt_state"))
        assertTrue(list[0].getString("upLoadId").isNotEmpty())
        assertEquals(1, uploads.size)
        // The upload body is form-encoded, so it is split on & to find the number and
        // reimbursementId fields.
        assertTrue(uploads[0], uploads[0].split("&").containsAll(listOf("no=00000011", "reimbursementId=R-7")))
    }

    @Test
    fun missingTokenOrDeviceIdToastsAndCloses() {
        // Without the token extra, the scanner must toast and finish at launch.
        val s = launch<ReceiptSacnBXActivity>(openFromHome("发票报销识别").apply { removeExtra("token") }).also { scanner = it }
        assertEquals("Token或者设备id不能为空", ShadowToast.getTextOfLatestToast())
        assertTrue(s.isFinishing)
    }

    private fun firstResult() = JSONObject(shadowOf(app).nextStartedActivity.getStringArrayListExtra("datas")!![0])

    @Test
    fun landscapeCaptureIsKept() {
        RuntimeEnvironment.setQualifiers("+land")
        // A landscape capture ended with "完成" must still come back verified.
        val s = launch<ReceiptSacnBXActivity>(openFromHome("发票报销识别").putExtra("maxNumber", 1)).also { scanner = it }
        waitUntil { s.modeIsDone && s.checkPbThreadHandler != null }
        s.findViewById<View>(R.id.ll_capt).performClick()
        capture(s, "00000005").tap("完成")
        waitUntil { s.isFinishing }
        assertEquals("核验一致", firstResult().getString("chaeck_receipt_state"))
    }

    @Test
    fun answerWithoutResultComesBackAsAnError() {
        val s = launch<ReceiptSacnBXActivity>(openFromHome("发票报销识别").putExtra("maxNumber", 1)).also { scanner = it }
        waitUntil { s.modeIsDone && s.checkPbThreadHandler != null }
        // An ocr.res without result must come back as an item with code 201 and the error text.
        capture(s, "", JSONObject(invoice("")).put("ocr", JSONObject().put("res", JSONObject())).toString()).tap("完成")
        waitUntil { s.isFinishing }
        val item = firstResult()
        assertEquals("未发现发票", item.getString("errorMesager"))
        assertEquals(201, item.getInt("code"))
    }

    @Test
    fun closingTheScannerEndsItsModelThread() {
        // setup() runs create, start and resume. pause, stop and destroy must then end the model
        // thread within 5 s.
        val controller = Robolectric.buildActivity(ReceiptSacnBXActivity::class.java, openFromHome("发票报销识别")).setup()
        val s = controller.get().also { scanner = it }
        waitUntil { s.modeIsDone && s.checkPbThreadHandler != null }
        val thread = s.checkPbThreadHandler!!.looper.thread
        controller.pause().stop().destroy()
        thread.join(5000)
        assertFalse(thread.isAlive)
    }
}
