/*
 * Checks the plate scanner opened from "车牌识别" four ways: automatic taking once modeIsDone, the
 * same in landscape, the capture button with a failure dialog and retry, and manual input. framing
 * is given the camera view, iv_round and the answer texts, and returns the frame to deliver.
 * shown() keeps delivering that frame until a result screen starts, then launches
 * CarPlateDisplayActivity. The display shows number, colour and image, or hides the image for
 * manual type "2".
 */
package com.garvorix.max_library.car_plate

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.garvorix.max_library.R
import com.garvorix.maxproject.car_plate.CarPlateDisplayActivity
import com.garvorix.testsupport.frame
import com.garvorix.testsupport.framing
import com.garvorix.testsupport.launch
import com.garvorix.testsupport.openFromHome
import com.garvorix.testsupport.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.android.JavaCameraView
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CarPlateActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The shared successful answer: number 京A12345 and colour 蓝.
     */
    private val ocr = """{"ocr":{"number":"京A12345","color":"蓝"}}"""

    @Before
    fun grant() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    private fun CarPlateActivity.camera() = findViewById<JavaCameraView>(R.id.camera)
    /**
     * This scene shadows the helper of that name. It passes this scanner's camera and iv_round,
     * with the texts, to framing.
     */
    private fun CarPlateActivity.scene(vararg texts: String) = framing(camera(), findViewById(R.id.iv_round), *texts)

    /** Delivers the frame until the result screen is started; that screen. */
    private fun CarPlateActivity.shown(frame: Bitmap): CarPlateDisplayActivity {
        var started: Intent? = null
        // Waits up to 60000 ms. Each poll delivers the frame again while the camera is open and
        // the scanner is not finishing, and the wait ends once a started screen is seen.
        waitUntil(60000) {
            if (camera().mCamera != null && !isFinishing) frame(camera(), frame)
            shadowOf(app).nextStartedActivity?.also { started = it } != null
        }
        assertTrue(isFinishing)
        return launch(started!!)
    }

    private fun CarPlateDisplayActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The last shown dialog that has a tv_dialog_title, so dialogs without one are skipped.
     */
    private fun latestMsgDialog(): Dialog = ShadowDialog.getShownDialogs().last { it.findViewById<View>(R.id.tv_dialog_title) != null }

    @Test
    fun takesPlateWhoseScoresPassAndShowsIt() {
        val scanner = launch<CarPlateActivity>(openFromHome("车牌识别"))
        // Automatic taking is checked only after modeIsDone turns true, waiting up to 30000 ms.
        waitUntil(30000) { scanner.modeIsDone }
        // Two answers go into the frame: the tf entry and the plate ocr answer.
        val shown = scanner.shown(scanner.scene("""{"tf":{"2":".2,.2,.8,.2,.8,.8,.2,.8,1"}}""", ocr))
        assertEquals("京A12345", shown.text(R.id.et_number))
        assertEquals("蓝", shown.text(R.id.et_color))
        val image = shown.findViewById<ImageView>(R.id.iv_img)
        assertEquals(View.VISIBLE, image.visibility)
        assertNotNull(image.drawable)
    }

    @Test
    fun landscapeFrameIsTakenAsItComes() {
        // The intent is built before switching to landscape. The scanner is then launched in
        // landscape, and framing is told landscape = true.
        val intent = openFromHome("车牌识别")
        RuntimeEnvironment.setQualifiers("+land")
        val scanner = launch<CarPlateActivity>(intent)
        waitUntil(30000) { scanner.modeIsDone }
        val frame = framing(scanner.camera(), scanner.findViewById(R.id.iv_round), """{"tf":{"2":".2,.2,.8,.2,.8,.8,.2,.8,1"}}""", ocr, landscape = true)
        assertEquals("京A12345", scanner.shown(frame).text(R.id.et_number))
    }

    @Test
    fun captureButtonTakesFrameAtOnceAndFailureOffersRetry() {
        val scanner = launch<CarPlateActivity>(openFromHome("车牌识别"))
        // The capture button takes the next frame at once, without waiting for modeIsDone.
        scanner.findViewById<View>(R.id.btn_capat).performClick()
        frame(scanner.camera(), scanner.scene("""{"fail":"车牌不清晰"}"""))
        waitUntil { ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<View>(R.id.tv_dialog_title) != null } }
        val dialog = latestMsgDialog()
        assertEquals("车牌不清晰", dialog.findViewById<TextView>(R.id.tv_dialog_title).text.toString())
        // While the failure dialog shows, the camera is released. The yes button, labelled "重试",
        // reopens it.
        assertTrue(scanner.camera().mCamera == null)
        dialog.findViewById<TextView>(R.id.tv_dialog_yes).apply { assertEquals("重试", text.toString()) }.performClick()
        assertNotNull(scanner.camera().mCamera)

        // After the retry, a second capture with the successful answer reaches the display.
        scanner.findViewById<View>(R.id.btn_capat).performClick()
        assertEquals("京A12345", scanner.shown(scanner.scene(ocr)).text(R.id.et_number))
    }

    @Test
    fun manualInputGivesType2AndDisplayHidesImage() {
        val scanner = launch<CarPlateActivity>(openFromHome("车牌识别"))
        // iv_capt asks "确定手动输入?". Yes closes the scanner and starts the display.
        scanner.findViewById<View>(R.id.iv_capt).performClick()
        val dialog = latestMsgDialog()
        assertEquals("确定手动输入?", dialog.findViewById<TextView>(R.id.tv_dialog_title).text.toString())
        dialog.findViewById<View>(R.id.tv_dialog_yes).performClick()
        assertTrue(scanner.isFinishing)
        val started = shadowOf(app).nextStartedActivity
        // This screen passes a single "data" JSON extra, and manual input sets its type to "2".
        assertEquals("2", JSONObject(started.getStringExtra("data")!!).getString("type"))
        val shown = launch<CarPlateDisplayActivity>(started)
        assertEquals(View.GONE, shown.findViewById<View>(R.id.iv_img).visibility)
    }
}
