/*
 * Tests the ID-card scanner started from home. card() places a QR reply at the centre of a 640x480
 * frame; feed waits for the model, pushes that frame ten times as NV21 through the camera's
 * preview callback and waits for one more "身份证返回的数据为" log entry. takeFront then waits until the
 * front is kept and capture has turned to the back. Replies score with model "0" and may add an
 * "ocr" result or a "fail" message. Tests cover the full pass into IdCardDetails, rejection of
 * blurred and bad-border frames with a single OSS upload, error dialogs, and a missing token.
 */
package com.garvorix.max_library.idcard

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.widget.EditText
import android.widget.TextView
import com.garvorix.max_library.R
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.net.Api
import com.garvorix.max_library.view.dialog.MsgShargooDialog
import com.garvorix.testsupport.launch
import com.garvorix.testsupport.nv21
import com.garvorix.testsupport.openFromHome
import com.garvorix.testsupport.scene
import com.garvorix.testsupport.standIn
import com.garvorix.testsupport.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.android.JavaCameraView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class IdCardActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    // Mode 0: class 3 portrait side, class 4 emblem side, then the 8 border values checkBorder accepts.
    private val frontTf = "0.01,0.01,0.01,0.96,0.01,0.5,0.5,0.85,0.5,0.5,0.85,0.85,0.85"
    /**
     * The same values as frontTf, with 0.96 moved from class 3 to class 4, the emblem side.
     */
    private val backTf = "0.01,0.01,0.01,0.01,0.96,0.5,0.5,0.85,0.5,0.5,0.85,0.85,0.85"
    /**
     * Differs from frontTf only in the eighth value, the third border value, which is 0.95 instead
     * of 0.85; that is enough for the border check to turn it down.
     */
    private val badBorderTf = "0.01,0.01,0.01,0.96,0.01,0.5,0.5,0.95,0.5,0.5,0.85,0.85,0.85"
    private val frontOcr = """{"name":"张三","id_no":"110101199003071234","gender":"男","race":"汉",""" +
        """"birth":"1990-03-07","address":"北京市东城区示例路1号"}"""
    private val backOcr = """{"issued_by":"北京市公安局东城分局","valid_date":"2015.01.01-2035.01.01"}"""

    @Before
    fun grant() {
        shadowOf(app).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
        )
    }

    @Test
    fun scansFrontThenBackFromHomeAndShowsTheCard() {
        val a = launch<IdCardActivity>(openFromHome("身份证识别"))
        takeFront(a, card("""{"tf":{"0":"$frontTf"},"ocr":$frontOcr}"""))
        // Once the front is kept, the prompt asks for the reverse side.
        assertEquals("请将身份证反面与边框对齐", a.findViewById<TextView>(R.id.tv_msg_text).text.toString())
        feed(a, card("""{"tf":{"0":"$backTf"},"ocr":$backOcr}"""))

        var details: Intent? = null
        // Allows up to 15 s for the recognition round trip; nextStartedActivity removes what it
        // returns, so the intent is kept inside the predicate.
        waitUntil(15000) { shadowOf(app).nextStartedActivity?.also { details = it } != null }
        assertEquals(IdCardDetails::class.java.name, details!!.component!!.className)
        val expected = mapOf(
            "name" to "张三", "id_no" to "110101199003071234", "gender" to "男", "race" to "汉", "birth" to "1990-03-07",
            "address" to "北京市东城区示例路1号", "issued_by" to "北京市公安局东城分局", "valid_date" to "2015.01.01-2035.01.01"
        )
        val json = JSONObject(details!!.getStringExtra("data")!!)
        // Only the expected keys are read, so further members in the payload do not fail the
        // check.
        assertEquals(expected, expected.keys.associateWith { json.getString(it) })
        assertTrue(a.isFinishing)

        val d = launch<IdCardDetails>(details!!)
        val fields = mapOf(
            "name" to R.id.text_name, "id_no" to R.id.text_idno, "gender" to R.id.text_gender, "race" to R.id.text_race,
            "birth" to R.id.text_birth, "address" to R.id.text_address, "issued_by" to R.id.text_issued_by,
            "valid_date" to R.id.text_date
        )
        assertEquals(expected, fields.mapValues { d.findViewById<EditText>(it.value).text.toString() })
    }

    @Test
    fun blurredOrBadBorderFramesAreNotTakenAndOneBadSampleGoesToOss() {
        val a = launch<IdCardActivity>(openFromHome("身份证识别"))
        // Radius 2 gives a 5-pixel window, applied twice each way; the frame is rejected as
        // blurred, keeps no front and uploads nothing.
        feed(a, blur(card("""{"tf":{"0":"$frontTf"}}"""), 2))
        waitUntil { ShadowLog.getLogsForTag("TAG").any { it.msg == "图片模糊" } }
        assertTrue(a.renxiangALL.isEmpty())
        assertTrue(uploads().isEmpty())

        val bad = card("""{"tf":{"0":"$badBorderTf"}}""")
        feed(a, bad)
        // The first bad-border frame triggers the upload; a second one is then fed and given a
        // second to upload, yet the count stays at one and capture is still on the front with
        // nothing kept.
        waitUntil { uploads().isNotEmpty() }
        feed(a, bad)
        Thread.sleep(1000)
        assertEquals(1, uploads().size)
        assertTrue(a.renxiangALL.isEmpty() && a.isFace)
        val url = uploads()[0]
        assertTrue(url, url.startsWith(standIn() + "oss/idCard/") && url.endsWith("_idcard_front.jpg"))
        // The uploaded object must match, byte for byte, the sample written to the external cache.
        val sample = File(app.externalCacheDir, "saveimg/idcard_front.jpg").readBytes()
        assertArrayEquals(sample, URL(url).readBytes())
    }

    @Test
    fun serverFailureShowsErrorDialogWhoseButtonStartsCaptureAgain() {
        val a = launch<IdCardActivity>(openFromHome("身份证识别"))
        val front = card("""{"tf":{"0":"$frontTf"},"fail":"身份证照片无法识别"}""")
        takeFront(a, front)
        feed(a, card("""{"tf":{"0":"$backTf"},"ocr":$backOcr}"""))
        var dialog: MsgShargooDialog? = null
        waitUntil(15000) {
            dialog = ShadowDialog.getShownDialogs().filterIsInstance<MsgShargooDialog>().firstOrNull { it.isShowing }
            // Requiring isBackSuccer as well shows the dialog came after the back was taken.
            dialog != null && a.isBackSuccer
        }
        assertEquals("身份证识别错误", dialog!!.findViewById<TextView>(R.id.tv_dialog_title).text.toString())
        assertEquals("身份证照片无法识别", dialog!!.findViewById<TextView>(R.id.tv_dialog_message).text.toString())
        val again = dialog!!.findViewById<TextView>(R.id.tv_dialog_yes)
        assertEquals("重新采集", again.text.toString())
        again.performClick()
        // Runs the click's posted work so the reset is visible: front capture again, both sides
        // emptied, scanner open; then the front is taken again.
        ShadowLooper.idleMainLooper()
        assertTrue(a.isFace && a.renxiangALL.isEmpty() && a.guohuiAll.isEmpty() && !a.isFinishing)
        feed(a, front)
        waitUntil { a.renxiangALL.isNotEmpty() }
    }

    @Test
    fun unreachableServerShowsErrorDialog() {
        val a = launch<IdCardActivity>(openFromHome("身份证识别"))
        takeFront(a, card("""{"tf":{"0":"$frontTf"}}"""))
        // Set only after the front is taken, so later requests go to port 1 on the loopback
        // address.
        Api.API_BASE_URL_2 = "http://127.0.0.1:1/"
        feed(a, card("""{"tf":{"0":"$backTf"}}"""))
        waitUntil(15000) { ShadowDialog.getShownDialogs().any { it is MsgShargooDialog && it.isShowing } }
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<MsgShargooDialog>().first { it.isShowing }
        assertEquals("身份证识别错误", dialog.findViewById<TextView>(R.id.tv_dialog_title).text.toString())
    }

    @Test
    fun withoutTokenStopsWithToast() {
        // standIn() runs first for its setup, and then the token is blanked; the activity is built
        // directly rather than from home.
        standIn()
        GarvoRixMax.token = ""
        val a = Robolectric.buildActivity(IdCardActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        assertEquals("token不能为空", ShadowToast.getTextOfLatestToast())
        Thread.sleep(500)
        ShadowLooper.idleMainLooper()
        // Even after half a second and another idle, the model is not loaded.
        assertFalse(a.modeIsDone)
    }

    /** The front is taken, its card flies to the thumbnail and capture turns to the back. */
    private fun takeFront(a: IdCardActivity, picture: Bitmap) {
        feed(a, picture)
        waitUntil { a.renxiangALL.isNotEmpty() }
        waitUntil { !a.isFace }
        // Advances the main looper two seconds so the card's flight to the thumbnail ends before
        // isAnimatRunning is checked.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertFalse(a.isAnimatRunning)
    }

    /**
     * A 640x480 camera frame with the card's QR code at its centre: the activity turns the frame 90 degrees clockwise
     * and crops the part under iv_round (about 408x259 around the centre of the 480x640 picture).
     */
    private fun card(qr: String): Bitmap = scene(640, 480, Rect(210, 130, 430, 350) to qr)

    /** Ten frames (the activity looks at every tenth) once the model is there; waits until the frame was looked at. */
    private fun feed(a: IdCardActivity, picture: Bitmap) {
        waitUntil { a.modeIsDone }
        // The count is taken before feeding, so only a log entry written for these frames ends the
        // wait.
        val runs = runs()
        val bytes = nv21(picture)
        repeat(10) { shadowOf(a.findViewById<JavaCameraView>(R.id.camera).mCamera).invokePreviewCallback(bytes) }
        waitUntil { runs() > runs }
    }

    private fun runs() = ShadowLog.getLogsForTag("IdCardActivity").count { it.msg.startsWith("身份证返回的数据为") }

    /** URLs of the bad samples put to the OSS stand-in. */
    private fun uploads() = ShadowLog.getLogsForTag("AliOssUtils").filter { it.msg.startsWith("上传 ") && it.msg.endsWith("结果:true") }
        .map { it.msg.removePrefix("上传 ").substringBefore(" 结果:") }

    /** Box blur of radius [r], twice, as an out-of-focus camera shows the card. */
    private fun blur(src: Bitmap, r: Int): Bitmap {
        val w = src.width
        val h = src.height
        // Keeps only the lowest byte of each pixel, the blue channel, as the value to blur.
        var px = IntArray(w * h).also { src.getPixels(it, 0, w, 0, 0, w, h) }.map { it and 0xff }.toIntArray()
        repeat(2) {
            for (horizontal in listOf(true, false)) {
                val out = IntArray(w * h)
                // One pass averages 2r+1 neighbours along a row or a column, clamping at the
                // edges; with r = 2 at x = 0 the window is columns 0, 0, 0, 1, 2, and the sum is
                // divided by 5 with integer division.
                for (y in 0 until h) for (x in 0 until w) {
                    var sum = 0
                    for (k in -r..r) {
                        sum += if (horizontal) px[y * w + (x + k).coerceIn(0, w - 1)] else px[(y + k).coerceIn(0, h - 1) * w + x]
                    }
                    out[y * w + x] = sum / (2 * r + 1)
                }
                px = out
            }
        }
        val result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // Multiplying by 0x010101 copies the value into red, green and blue, and the top byte
        // makes it opaque: 0x80 becomes 0xFF808080.
        result.setPixels(px.map { 0xff000000.toInt() or (it * 0x010101) }.toIntArray(), 0, w, 0, 0, w, h)
        return result
    }
}
