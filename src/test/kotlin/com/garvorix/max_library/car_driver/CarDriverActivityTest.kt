/*
 * Checks the driving licence scanner opened from "驾驶证识别". scan() runs one full pass: tap a capture
 * button, give a frame carrying the ocr object, wait for the started result screen, and check that
 * the scanner finished and the saved image is a file. It then returns the launched
 * FragmentHostActivity. The front button gives a "正页" page with the face fields. The back button
 * gives a "副页" page with the back fields and the face section gone. A landscape scan must read the
 * same as one in portrait.
 */
package com.garvorix.max_library.car_driver

import android.Manifest
import android.content.Intent
import android.graphics.Rect
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.garvorix.maxproject.R
import com.garvorix.maxproject.home.FragmentHostActivity
import com.garvorix.testsupport.frame
import com.garvorix.testsupport.launch
import com.garvorix.testsupport.openFromHome
import com.garvorix.testsupport.scene
import com.garvorix.testsupport.waitUntil
import org.json.JSONObject
import org.opencv.android.JavaCameraView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CarDriverActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun grant() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /** Opens the scanner from home, taps [button], shows a frame with [ocr] in the middle; the result screen. */
    private fun scan(button: Int, ocr: String): FragmentHostActivity {
        // A fresh scanner is launched on every call, so one test can scan twice.
        val activity = launch<CarDriverActivity>(openFromHome("驾驶证识别"))
        activity.findViewById<View>(button).performClick()
        // The given object is wrapped as {"ocr":...} and placed in the rectangle
        // (190,110)-(450,370) of a 640×480 scene.
        frame(activity.findViewById<JavaCameraView>(R.id.cameraview), scene(640, 480, Rect(190, 110, 450, 370) to """{"ocr":$ocr}"""))
        var started: Intent? = null
        // The started intent is kept as soon as it appears, because nextStartedActivity gives each
        // intent out only once.
        waitUntil { shadowOf(app).nextStartedActivity?.also { started = it } != null }
        assertTrue(activity.isFinishing)
        val data = JSONObject(started!!.getStringArrayListExtra("datas")!![0])
        assertTrue(File(data.getString("imgPath")).isFile)
        // The result type is inferred from the return type, so the started intent is launched as
        // FragmentHostActivity.
        return launch(started!!)
    }

    private fun FragmentHostActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun landscapeFrameIsTakenAsItComes() {
        // The qualifiers are set before scan() launches the scanner, so it opens in landscape.
        RuntimeEnvironment.setQualifiers("+land")
        assertEquals("张三", scan(com.garvorix.max_library.R.id.btn_capt, """{"name":"张三"}""").text(R.id.edit_Name))
    }

    @Test
    fun frontAndBackButtonsShowTheirPage() {
        // Front: name, class and card code fill edit_Name, edit_Class and edit_CardCode, with
        // ll_face shown and ll_back gone.
        val front = scan(com.garvorix.max_library.R.id.btn_capt, """{"name":"张三","licenseClass":"C1","cardCode":"110101199001011234"}""")
        assertEquals("正页", front.text(R.id.tv_face))
        assertEquals(View.VISIBLE, front.findViewById<View>(R.id.ll_face).visibility)
        assertEquals(View.GONE, front.findViewById<View>(R.id.ll_back).visibility)
        assertEquals("张三", front.text(R.id.edit_Name))
        assertEquals("C1", front.text(R.id.edit_Class))
        assertEquals("110101199001011234", front.text(R.id.edit_CardCode))

        // Back: name, archives code and record fill the edit_back_ fields, and tv_face reads "副页".
        val back = scan(com.garvorix.max_library.R.id.btn_capt_back, """{"name":"李四","archivesCode":"3201","record":"无"}""")
        assertEquals("副页", back.text(R.id.tv_face))
        assertEquals(View.GONE, back.findViewById<View>(R.id.ll_face).visibility)
        assertEquals("李四", back.text(R.id.edit_back_name))
        assertEquals("3201", back.text(R.id.edit_back_number))
        assertEquals("无", back.text(R.id.edit_back_record))
    }
}
