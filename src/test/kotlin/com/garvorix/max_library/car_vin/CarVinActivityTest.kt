/*
 * Checks the VIN scanner opened from "VIN码识别". A capture must reach CarVinDisplayActivity with the
 * code in et_number and a visible image. Manual input through tv_input and its confirm dialog must
 * start the display with type "2" and the image hidden.
 */
package com.garvorix.max_library.car_vin

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.garvorix.max_library.R
import com.garvorix.maxproject.car_vin.CarVinDisplayActivity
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
        // Tap first, then one frame built by framing from the camera view, iv_round and the code
        // answer.
        frame(camera, framing(camera, scanner.findViewById(R.id.iv_round), """{"ocr":{"code":"LSVAU2180N2183294"}}"""))
        var started: Intent? = null
        // The started intent is kept as soon as it appears, since nextStartedActivity gives each
        // intent out only once.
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
        // tv_input opens the confirm dialog, titled "确定手动输入?".
        scanner.findViewById<View>(R.id.tv_input).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("确定手动输入?", dialog.findViewById<TextView>(R.id.tv_dialog_title).text.toString())
        dialog.findViewById<View>(R.id.tv_dialog_yes).performClick()
        assertTrue(scanner.isFinishing)
        val started = shadowOf(app).nextStartedActivity
        // Manual input passes type "2" in the single "data" extra, and the display then hides
        // iv_img.
        assertEquals("2", JSONObject(started.getStringExtra("data")!!).getString("type"))
        assertEquals(View.GONE, launch<CarVinDisplayActivity>(started).findViewById<View>(R.id.iv_img).visibility)
    }
}
