package com.garvorix.max_library.car_vin

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.garvorix.max_library.R
import com.garvorix.max_library.util.BitmapUtils
import com.garvorix.maxproject.car_vin.CarVinDisplayActivity
import com.garvorix.testsupport.frame
import com.garvorix.testsupport.launch
import com.garvorix.testsupport.openFromHome
import com.garvorix.testsupport.waitUntil
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.android.JavaCameraView
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The 640x480 frame whose portrait view (turned clockwise, as the scanner turns it) shows the text as a QR code in [box]'s crop. */
private fun framing(camera: View, box: View, text: String): Bitmap {
    val r = BitmapUtils.getCenterPreviewRect(camera, box, Mat(640, 480, CvType.CV_8UC4))
    val portrait = IntArray(480 * 640) { Color.WHITE }
    val hints = mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 0)
    val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints)
    val module = (r.height - 4) / m.width
    val left = r.x + (r.width - m.width * module) / 2
    val top = r.y + (r.height - m.height * module) / 2
    for (y in 0 until m.height * module) for (x in 0 until m.width * module) {
        if (m.get(x / module, y / module)) portrait[(top + y) * 480 + left + x] = Color.BLACK
    }
    val bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
    bitmap.setPixels(IntArray(640 * 480) { portrait[(it % 640) * 480 + 479 - it / 640] }, 0, 640, 0, 0, 640, 480)
    return bitmap
}

@RunWith(RobolectricTestRunner::class)
class CarVinActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun grant() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    @Test
    fun captureIsRecognisedAndShownWithCodeAndImage() {
        val scanner = launch<CarVinActivity>(openFromHome("VIN码识别"))
        val camera = scanner.findViewById<JavaCameraView>(R.id.camera)
        scanner.findViewById<View>(R.id.btn_capat).performClick()
        frame(camera, framing(camera, scanner.findViewById(R.id.iv_round), """{"ocr":{"code":"LSVAU2180N2183294"}}"""))
        var started: Intent? = null
        waitUntil { shadowOf(app).nextStartedActivity?.also { started = it } != null }
        assertTrue(scanner.isFinishing)
        val shown = launch<CarVinDisplayActivity>(started!!)
        assertEquals("LSVAU2180N2183294", shown.findViewById<TextView>(R.id.et_number).text.toString())
        val image = shown.findViewById<ImageView>(R.id.iv_img)
        assertEquals(View.VISIBLE, image.visibility)
        assertNotNull(image.drawable)
    }

    @Test
    fun manualInputGivesType2WithoutImage() {
        val scanner = launch<CarVinActivity>(openFromHome("VIN码识别"))
        scanner.findViewById<View>(R.id.tv_input).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("确定手动输入?", dialog.findViewById<TextView>(R.id.tv_dialog_title).text.toString())
        dialog.findViewById<View>(R.id.tv_dialog_yes).performClick()
        assertTrue(scanner.isFinishing)
        val started = shadowOf(app).nextStartedActivity
        assertEquals("2", JSONObject(started.getStringExtra("data")!!).getString("type"))
        assertEquals(View.GONE, launch<CarVinDisplayActivity>(started).findViewById<View>(R.id.iv_img).visibility)
    }
}
