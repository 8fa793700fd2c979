/*
 * Tests the vehicle registration certificate scanner through its camera feed. Pictures are built
 * upright, turned by landscape into the sideways frames the camera delivers, and shown four at a
 * time; corners() reads the four crop squares rect1..rect4 the activity derives. A square carrying
 * a "tf" reply scores as a corner, and the middle square carries the OCR reply. Results are read
 * from the next started intent and, by reflection, from RectView and the server's stored objects.
 * Other cases cover manual capture, the failure dialog, polling of an unknown result number and
 * bad-sample uploads.
 */
package com.garvorix.max_library.carverify

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.garvorix.max_library.R
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.view.RectView
import com.garvorix.max_library.view.dialog.FullExampleDialog
import com.garvorix.max_library.view.dialog.MsgShargooDialog
import com.garvorix.standin.StandInServer
import com.garvorix.testsupport.frame
import com.garvorix.testsupport.launch
import com.garvorix.testsupport.openFromHome
import com.garvorix.testsupport.scene
import com.garvorix.testsupport.standIn
import com.garvorix.testsupport.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.android.JavaCameraView
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class CarIdScanActivityTest {
    /**
     * A getter, so every use reads the application of the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set by start(), which each activity test calls first; helpers that touch act before it fail.
     */
    private lateinit var act: CarIdScanActivity
    private val camera get() = act.findViewById<JavaCameraView>(R.id.cameraview)

    private val ocr = """{"ocr":{"res":{"jdcdjzsbh":"330012345678","cllx":"小型轿车","clpp":"大众",
        "jdcsyrOrSfzmmcOrHm0":"张三/居民身份证/330102199001011234","djrq0":"2020-01-02","jdcdjbh0":"浙A12345"}}}"""

    private fun start() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        act = launch(openFromHome("机动车登记证识别"))
    }

    /** Waits for the model, shows blank frames once and returns the four corner squares the activity crops. */
    private fun corners(): List<Rect> {
        waitUntil { act.modeIsDone }
        show(scene(480, 640))
        // The rect fields hold x, y, width and height, so x=10, y=20, width=50, height=50 becomes
        // Rect(10, 20, 60, 70).
        return listOf(act.rect1, act.rect2, act.rect3, act.rect4).map { Rect(it.x, it.y, it.x + it.width, it.y + it.height) }
    }

    /** Four frames of the portrait picture (the camera delivers it turned left), then waits for their handling. */
    private fun show(portrait: Bitmap) {
        repeat(4) { frame(camera, landscape(portrait)) }
        waitUntil { act.frame_index == 0 }
    }

    /**
     * Turns the picture a quarter turn counter-clockwise: output row y, column x takes source row
     * x, column w-1-y, so the source's top-right pixel lands at the output's top-left, and a
     * 480x640 portrait becomes a 640x480 frame.
     */
    private fun landscape(p: Bitmap): Bitmap {
        val w = p.width; val h = p.height
        val src = IntArray(w * h).also { p.getPixels(it, 0, w, 0, 0, w, h) }
        val out = IntArray(w * h)
        for (y in 0 until w) for (x in 0 until h) out[y * h + x] = src[x * w + (w - 1 - y)]
        return Bitmap.createBitmap(out, h, w, Bitmap.Config.ARGB_8888)
    }

    /**
     * The left edge sits 80 px right of c[0].left and the top at 200, with the side equal to
     * c[1].right minus c[0].left minus 160; for c[0].left = 40 and c[1].right = 440 that is
     * Rect(120, 200, 360, 440).
     */
    private fun middle(c: List<Rect>) = (c[1].right - c[0].left - 160).let { Rect(c[0].left + 80, 200, c[0].left + 80 + it, 200 + it) }

    /**
     * RectView keeps one private field per corner, named as they stand; a non-null field counts as
     * lit, in the order top-left, top-right, bottom-left, bottom-right.
     */
    private fun lit(): List<Boolean> = listOf("left_top", "right_top", "left_buttom", "right_buttom").map {
        RectView::class.java.getDeclaredField(it).apply { isAccessible = true }.get(act.findViewById(R.id.rd_round)) != null
    }

    /** The result page the home listener opened: its data, and the page. */
    private fun resultPage(timeoutMs: Long = 10000): Pair<JSONObject, FragmentActivity> {
        var intent: Intent? = null
        // nextStartedActivity removes the intent it returns, so the predicate keeps it in intent
        // rather than asking twice.
        waitUntil(timeoutMs) { shadowOf(app).nextStartedActivity?.also { intent = it } != null }
        val data = JSONObject(intent!!.getStringArrayListExtra("datas")!![0])
        return data to launch(intent!!)
    }

    private fun capture(portrait: Bitmap) {
        // Tapping tv_capture before the frame makes the scanner take that single frame, with no
        // corner squares in the scene.
        act.findViewById<TextView>(R.id.tv_capture).performClick()
        frame(camera, landscape(portrait))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun selectedCornerIsTheOnlyBoxDrawn() {
        // The view is laid out at 400x400 with no activity; NATIVE graphics mode makes draw()
        // write real pixels to the bitmap.
        val view = RectView(app).apply { layout(0, 0, 400, 400) }
        view.setSelectCornerBox(true, false, false, false)
        ShadowLooper.idleMainLooper()
        val shown = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shown))
        assertEquals(Color.RED, shown.getPixel(20, 20))
        assertEquals(Color.TRANSPARENT, shown.getPixel(125, 125))
    }

    @Test
    fun fourCornersLightUpAndTheCertificateIsReadAndShown() {
        start()
        val c = corners()
        // With the pair "0.1,0.9" under key "1" a square counts as a corner; the pairs used in the
        // bad-sample test do not.
        val corner = """{"tf":{"1":"0.1,0.9"}}"""
        // Only the first and fourth squares carry the corner score, so only top-left and
        // bottom-right light.
        show(scene(480, 640, c[0] to corner, c[3] to corner))
        assertEquals(listOf(true, false, false, true), lit())

        // All four corners plus the middle square with the OCR reply let the scanner read the
        // certificate by itself and open the result page.
        show(scene(480, 640, c[0] to corner, c[1] to corner, c[2] to corner, c[3] to corner, middle(c) to ocr))
        val (data, page) = resultPage()
        assertTrue(File(data.getString("imgPath")).isFile)
        assertEquals("浙A12345", data.getJSONObject("res").getString("jdcdjbh0"))
        assertTrue(act.isFinishing)
        val info = page.supportFragmentManager.fragments.first { it is CarInfoFragment }.requireView()
        assertEquals("330012345678", info.findViewById<EditText>(R.id.et_jdcdjzsbh).text.toString())
        assertEquals("小型轿车", info.findViewById<EditText>(R.id.edit_cllx).text.toString())
        assertEquals(3, info.findViewById<LinearLayout>(R.id.ll_idCard).childCount)
        val content = page.supportFragmentManager.fragments.first { it is CarDengjiContentFragment }.requireView()
        val rows = content.findViewById<LinearLayout>(R.id.ll_content)
        // Each row of ll_content keeps its value in an et1 field; only the presence of the three
        // values is checked, not their order.
        val values = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<EditText>(R.id.et1).text.toString() }
        assertTrue(values.containsAll(listOf("大众", "浙A12345", "2020-01-02")))
    }

    @Test
    fun exampleButtonShowsTheExampleAndCaptureTakesTheFrameAtOnce() {
        start()
        act.findViewById<TextView>(R.id.tv_example).performClick()
        val example = ShadowDialog.getLatestDialog() as FullExampleDialog
        assertEquals(R.drawable.garvorix_car_ocr_ex,
            shadowOf(example.findViewById<ImageView>(R.id.iv_example).drawable).createdFromResId)

        // No wait on modeIsDone or corners here: the tapped capture sends the 240x240 square
        // centred on (240, 320) of the portrait picture straight to recognition.
        capture(scene(480, 640, Rect(120, 200, 360, 440) to ocr))
        assertEquals("330012345678", resultPage().first.getJSONObject("res").getString("jdcdjzsbh"))
    }

    @Test
    fun landscapeCaptureTakesTheFrameAsItComes() {
        // Qualifiers change before start(), so the scanner is created in landscape and the 640x480
        // frame goes in unrotated, its 240x240 reply square centred at (320, 240).
        RuntimeEnvironment.setQualifiers("+land")
        start()
        act.findViewById<TextView>(R.id.tv_capture).performClick()
        frame(camera, scene(640, 480, Rect(200, 120, 440, 360) to ocr))
        assertEquals("330012345678", resultPage().first.getJSONObject("res").getString("jdcdjzsbh"))
    }

    @Test
    fun failedOcrAsksToRetryOrQuit() {
        start()
        val fail = scene(480, 640, Rect(120, 200, 360, 440) to """{"fail":"证书不清晰"}""")
        // The first pass taps the retry button, the second the cancel button; retry must leave the
        // scanner open with a camera again, while cancel must finish it.
        for (retry in listOf(true, false)) {
            capture(fail)
            waitUntil { (ShadowDialog.getLatestDialog() as? MsgShargooDialog)?.isShowing == true }
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals("错误", dialog.findViewById<TextView>(R.id.tv_dialog_title).text.toString())
            assertEquals("证书不清晰", dialog.findViewById<TextView>(R.id.tv_dialog_message).text.toString())
            dialog.findViewById<TextView>(if (retry) R.id.tv_dialog_yes else R.id.tv_dialog_cancel).performClick()
            waitUntil { true }
            assertEquals(!retry, act.isFinishing)
            if (retry) assertNotNull(camera.mCamera)
        }
        assertEquals("证书不清晰", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unknownNumberIsAskedAgainEvery3s() {
        start()
        val image = scene(480, 640, Rect(120, 200, 360, 440) to ocr)
        // upload returns the number the server handed out, so one more than it is a number not yet
        // handed out.
        val next = (upload(image).toInt() + 1).toString()
        val t0 = System.currentTimeMillis()
        // The scanner asks for next at t0, and no page may appear within 3.5 s; then the upload
        // creates next. With asks every 3 s, the one near 3 s finds nothing and the one near 6 s
        // succeeds, so the page opens no sooner than 6 s after t0.
        act.getP()!!.getOcrResult(next)
        waitUntil { System.currentTimeMillis() - t0 > 3500 }
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(next, upload(image))
        assertEquals("浙A12345", resultPage(8000).first.getJSONObject("res").getString("jdcdjbh0"))
        assertTrue(System.currentTimeMillis() - t0 >= 6000)
    }

    @Test
    fun cornerScoredNotACornerSendsOneBadSamplePerCorner() {
        start()
        val c = corners()
        val before = badSamples()
        val maybe = """{"tf":{"1":"0.6,0.4"}}"""
        // Three corners score 0.6,0.4 and the fourth 0.75,0.25; two rounds of four frames, 1.5 s
        // apart, must add exactly three carOcr objects while no corner lights and the scanner
        // stays open.
        val frameScene = scene(480, 640, c[0] to maybe, c[1] to maybe, c[2] to maybe, c[3] to """{"tf":{"1":"0.75,0.25"}}""")
        repeat(2) {
            repeat(4) { frame(camera, landscape(frameScene)) }
            val t0 = System.currentTimeMillis()
            waitUntil { System.currentTimeMillis() - t0 > 1500 }
        }
        assertEquals(3, badSamples() - before)
        assertEquals(listOf(false, false, false, false), lit())
        assertFalse(act.isFinishing)
    }

    /** Objects the OSS stand-in holds under carOcr/. */
    private fun badSamples(): Int {
        @Suppress("UNCHECKED_CAST")
        val objects = StandInServer::class.java.getDeclaredField("OBJECTS").apply { isAccessible = true }.get(null) as Map<String, ByteArray>
        return objects.keys.count { it.contains("/carOcr/") }
    }

    /** Posts the picture to vrc_ocr_sdk as a client of the service would; the number it hands out. */
    private fun upload(image: Bitmap): String {
        // PNG is lossless, so the quality of 100 has no effect; the Base64 text goes in the
        // "image" member of a JSON body sent form-encoded as reqData, with the SDK token in the
        // token header.
        val png = ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val req = JSONObject().put("image", Base64.getEncoder().encodeToString(png)).toString()
        val conn = URL(standIn() + "gauss/api/vrc_ocr_sdk.json").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("token", GarvoRixMax.token)
        conn.outputStream.use { it.write(("reqData=" + URLEncoder.encode(req, "UTF-8")).toByteArray()) }
        return JSONObject(conn.inputStream.bufferedReader().readText()).getString("data")
    }
}
