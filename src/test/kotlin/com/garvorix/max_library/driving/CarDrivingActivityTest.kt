/*
 * Tests the driving-licence scanner. open() launches it from home and waits up to 30 s for
 * getP().successNumber to reach 2. scene lays QR replies over the camera view and ll_content in
 * the current orientation, and feed keeps delivering one frame until a condition holds. Replies
 * carry key "4", a score followed by eight corner values, and key "7", four side scores ordered
 * face, back, car, blank. scan runs one full pass and launches the result screen the scanner
 * starts.
 */
package com.garvorix.max_library.driving

import android.Manifest
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import com.garvorix.max_library.view.TextJavaCamerView
import com.garvorix.maxproject.R
import com.garvorix.maxproject.home.FragmentHostActivity
import com.garvorix.standin.StandInServer
import com.garvorix.testsupport.frame
import com.garvorix.testsupport.framing
import com.garvorix.testsupport.launch
import com.garvorix.testsupport.openFromHome
import com.garvorix.testsupport.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CarDrivingActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Four x,y pairs, top-left, top-right, bottom-right and bottom-left, of the square between 0.1
     * and 0.9.
     */
    private val corners = ".1,.1,.9,.1,.9,.9,.1,.9"

    @Before
    fun grant() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /** The scanner opened from home, once both its models are there. */
    private fun open(): CarDrivingActivity {
        val scanner = launch<CarDrivingActivity>(openFromHome("行驶证识别"))
        waitUntil(30000) { scanner.getP().successNumber >= 2 }
        return scanner
    }

    private fun CarDrivingActivity.camera() = findViewById<TextJavaCamerView>(R.id.cameraview)
    private fun CarDrivingActivity.scene(vararg texts: String) = framing(camera(), findViewById(R.id.ll_content), *texts,
        landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
    /**
     * Reads the camera view's private msg field, the prompt currently shown, by reflection.
     */
    private fun TextJavaCamerView.msg() = TextJavaCamerView::class.java.getDeclaredField("msg").also { it.isAccessible = true }.get(this)

    /** Delivers the frame until [done]. */
    private fun CarDrivingActivity.feed(frame: Bitmap, done: () -> Boolean) =
        waitUntil(60000) { if (camera().mCamera != null && !isFinishing) frame(camera(), frame); done() }

    /** Scans a licence whose side scores are [side] (face, back, car, blank); the result screen. */
    private fun scan(side: String, ocr: String? = null): FragmentHostActivity {
        val scanner = open()
        var started: Intent? = null
        // listOfNotNull drops a missing ocr, leaving the score reply alone, which always gives "4"
        // a score of 1 with the corners.
        scanner.feed(scanner.scene(*listOfNotNull("""{"tf":{"4":"1,$corners","7":"$side"}}""", ocr).toTypedArray())) {
            // nextStartedActivity removes what it returns, so the intent is kept inside the
            // predicate.
            shadowOf(app).nextStartedActivity?.also { started = it } != null
        }
        assertTrue(scanner.isFinishing)
        return launch(started!!)
    }

    private fun FragmentHostActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun faceSideGoesToServerAndShowsFrontPage() {
        val shown = scan("1,0,0,0", """{"ocr":{"owner":"张三","plate_num":"京A12345","vin":"LSVAU2180N2183294"}}""")
        assertEquals("正页", shown.text(R.id.tv_face))
        assertEquals(View.VISIBLE, shown.findViewById<View>(R.id.ll_face).visibility)
        assertEquals("张三", shown.text(R.id.edit_syr))
        assertEquals("京A12345", shown.text(R.id.edit_hphm))
        assertEquals("LSVAU2180N2183294", shown.text(R.id.edit_clsbdh))
    }

    @Test
    fun backSideShowsSecondPageCarAndBlankAreAnsweredWithoutServer() {
        val back = scan("0,1,0,0", """{"ocr":{"file_no":"110000123456","plate_num":"京A12345"}}""")
        assertEquals("副页", back.text(R.id.tv_face))
        assertEquals(View.VISIBLE, back.findViewById<View>(R.id.ll_back).visibility)
        assertEquals("110000123456", back.text(R.id.edit_file_no))
        assertEquals("京A12345", back.text(R.id.edit_plate_num))
        // no ocr in these scenes: the server would answer a failure
        assertEquals("车辆页", scan("0,0,1,0").text(R.id.tv_face))
        assertEquals("白面页", scan("0,0,0,1").text(R.id.tv_face))
    }

    @Test
    fun landscapeFrameIsReadAsItComes() {
        RuntimeEnvironment.setQualifiers("+land")
        assertEquals("张三", scan("1,0,0,0", """{"ocr":{"owner":"张三"}}""").text(R.id.edit_syr))
    }

    @Test
    fun cameraStartsWhenItIsGrantedAfterAGarbageCollection() {
        val intent = openFromHome("行驶证识别")
        // The intent is built first, and then the camera is denied so the scanner launches without
        // it.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val scanner = launch<CarDrivingActivity>(intent)
        // Three collections with short pauses run before the grant arrives, and the camera must
        // still start afterwards.
        repeat(3) { System.gc(); Thread.sleep(50) }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val asked = shadowOf(scanner).lastRequestedPermission
        // The grant is fed back with the code and permissions of the last request; an all-zero
        // result array marks each as granted, PERMISSION_GRANTED being 0.
        scanner.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        waitUntil { scanner.camera().mCamera != null }
    }

    @Test
    fun weakScoresShowMessagesAndOneWeakFrameSendsBadSample() {
        val scanner = open()
        // Each reply is shown until its prompt appears: scores of 0.5 and 0.85, a square from 0.2
        // to 0.8, one from 0.02 to 0.98, one whose left x values are 0.01, and equal side scores.
        for ((tf, msg) in listOf(
            """"4":".5,$corners"""" to "未发现证件",
            """"4":".85,$corners"""" to "请保持平稳",
            """"4":"1,.2,.2,.8,.2,.8,.8,.2,.8"""" to "请靠近一点",
            """"4":"1,.02,.02,.98,.02,.98,.98,.02,.98"""" to "请远离一点",
            """"4":"1,.01,.1,.9,.1,.9,.9,.01,.9"""" to "请将行驶证全部放入框内",
            """"4":"1,$corners","7":".5,.5,.5,.5"""" to "未知类型")) {
            scanner.feed(scanner.scene("""{"tf":{$tf}}""")) { scanner.camera().msg() == msg }
        }
        val objects = StandInServer::class.java.getDeclaredField("OBJECTS").also { it.isAccessible = true }.get(null) as Map<*, *>
        // Waits for the first carDriving object, then expects exactly one after all six prompts,
        // with the scanner still open.
        waitUntil { objects.keys.any { "/carDriving/" in it.toString() } }
        assertEquals(1, objects.keys.count { "/carDriving/" in it.toString() })
        assertTrue(!scanner.isFinishing)
    }
}
