/*
 * Checks what the AI font screen, opened from the home entry "AI字体", reports back once it closes.
 * The home screen's listener shows that result as a JSON toast, which result() waits for and
 * parses. A capture after tapping iv_capt must give type 0 and an img path that decodes as a
 * bitmap. Each of the four other choices must give its own type, 1 to 4, with an empty img.
 */
package com.garvorix.max_library.aifont

import android.Manifest
import android.graphics.BitmapFactory
import android.view.View
import com.garvorix.maxproject.R
import com.garvorix.testsupport.frame
import com.garvorix.testsupport.launch
import com.garvorix.testsupport.openFromHome
import com.garvorix.testsupport.scene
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AiFontActivityXGTest {
    /**
     * Camera and storage are granted before every test, so the screen opens without asking for
     * them.
     */
    @Before
    fun grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /** The JSON the home screen's listener showed once the screen closed. */
    private fun result(activity: AiFontActivityXG): JSONObject {
        // The toast is read only once the activity is finishing, so the latest toast is the
        // listener's result and not some earlier message.
        waitUntil { activity.isFinishing }
        return JSONObject(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun captureGivesTheSavedImage() {
        val activity = launch<AiFontActivityXG>(openFromHome("AI字体"))
        activity.findViewById<View>(R.id.iv_capt).performClick()
        // The frame reaches the camera view only after the capture tap, so that frame is the one
        // taken.
        frame(activity.findViewById<JavaCameraView>(R.id.camera), scene(640, 480))
        val json = result(activity)
        assertEquals(0, json.getInt("type"))
        assertNotNull(BitmapFactory.decodeFile(json.getString("img")))
    }

    @Test
    fun choicesGiveTheirTypes() {
        // Each pair gets a freshly launched activity, because every choice closes the screen.
        for ((id, type) in listOf(R.id.ll_my_production to 1, R.id.tv_1 to 2, R.id.tv_2 to 3, R.id.tv_3 to 4)) {
            val activity = launch<AiFontActivityXG>(openFromHome("AI字体"))
            activity.findViewById<View>(id).performClick()
            val json = result(activity)
            assertEquals(type, json.getInt("type"))
            assertEquals("", json.getString("img"))
        }
    }
}
