/*
 * Drives the bank card scanner from the home entry "银行卡识别" through capture, recognition and
 * hand-off. capture() taps the capture button, then gives the camera view a 640×480 scene with the
 * answer JSON inside a fixed rectangle. On success the scanner finishes and starts
 * FragmentHostActivity with BankCardFragment, the saved image and the recognised fields. On
 * failure a dialog offers retry or exit. Two more tests build the activity directly to check the
 * flash toggle and a refused camera permission.
 */
package com.garvorix.max_library.bank_card

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.pm.PackageManager
import android.graphics.Rect
import android.hardware.Camera
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.garvorix.max_library.R
import com.garvorix.maxproject.card.BankCardFragment
import com.garvorix.maxproject.home.FragmentHostActivity
import com.garvorix.testsupport.frame
import com.garvorix.testsupport.launch
import com.garvorix.testsupport.launchFromHome
import com.garvorix.testsupport.recordRequests
import com.garvorix.testsupport.scene
import com.garvorix.testsupport.standIn
import com.garvorix.testsupport.waitUntil
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.android.JavaCameraView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.ResponseCache

@RunWith(RobolectricTestRunner::class)
class BankCardActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The default ResponseCache is set back to null after every test, so nothing set during one
     * test carries into the next.
     */
    @After
    fun stopRecording() = ResponseCache.setDefault(null)

    private fun scanner(): BankCardActivity = launchFromHome("银行卡识别")

    private fun capture(activity: BankCardActivity, json: String) {
        activity.findViewById<ImageView>(R.id.iv_capt).performClick()
        // The tap must come before the frame so the frame is taken as the capture. The answer sits
        // in the rectangle (220,140)-(420,340) of the 640×480 scene.
        frame(activity.findViewById(R.id.camera), scene(640, 480, Rect(220, 140, 420, 340) to json))
    }

    @Test
    fun capturedCardIsRecognisedAndShown() {
        // Recording starts before the scanner is launched, so the OCR request made after capture
        // is caught.
        val requests = recordRequests()
        val activity = scanner()
        capture(activity, """{"ocr":{"bank_name":"招商银行","card_no":"6225881234567890","valid_date":"12/28"}}""")
        waitUntil { activity.isFinishing }
        // The recorded request shows the capture went to the bank card OCR endpoint as a POST.
        assertTrue(requests.contains("POST /gauss/api/bankcard_ocr.json"))

        // nextStartedActivity hands back the intent the scanner started as it finished.
        val host = shadowOf(app).nextStartedActivity
        assertEquals(FragmentHostActivity::class.java.name, host.component!!.className)
        assertEquals(listOf(BankCardFragment::class.java.name), host.getStringArrayListExtra("fragments"))
        // "datas" holds one JSON string per fragment. Its imgPath must equal the scanner's
        // saveImagePath and name a non-empty file.
        val json = JSONObject(host.getStringArrayListExtra("datas")!![0])
        assertEquals(activity.saveImagePath, json.getString("imgPath"))
        assertTrue(File(json.getString("imgPath")).length() > 0)

        // Launching the host with that same intent checks that bank name, card number and valid
        // date land in their edit texts.
        val display = launch<FragmentHostActivity>(host)
        assertEquals("招商银行", display.findViewById<EditText>(R.id.edit_bank_name).text.toString())
        assertEquals("6225881234567890", display.findViewById<EditText>(R.id.edit_card_no).text.toString())
        assertEquals("12/28", display.findViewById<EditText>(R.id.edit_valid_date).text.toString())
    }

    /**
     * Returns null unless the latest dialog is showing with the title "获取数据失败", so waitUntil can
     * poll it. The test expects this fixed title even though the answer carries its own fail text.
     */
    private fun failDialog() = ShadowDialog.getLatestDialog()
        ?.takeIf { it.isShowing && it.findViewById<TextView>(R.id.tv_dialog_title)?.text == "获取数据失败" }

    @Test
    fun serverFailureOffersRetryWhichRestartsTheCameraAndExitWhichCloses() {
        val activity = scanner()
        val camera = activity.findViewById<JavaCameraView>(R.id.camera)
        capture(activity, """{"fail":"未识别到银行卡"}""")
        waitUntil { failDialog() != null }
        // While the failure dialog is up, the camera is released (mCamera is null).
        assertEquals(null, camera.mCamera)

        // Yes reopens the camera, so a second capture works. Cancel then finishes the screen
        // without starting a result screen.
        failDialog()!!.findViewById<TextView>(R.id.tv_dialog_yes).performClick()
        assertNotNull(camera.mCamera)
        capture(activity, """{"fail":"未识别到银行卡"}""")
        waitUntil { failDialog() != null }
        failDialog()!!.findViewById<TextView>(R.id.tv_dialog_cancel).performClick()
        assertTrue(activity.isFinishing)
        // A null next activity shows that exit started nothing.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun flashButtonSwitchesTheTorchAndItsIcon() {
        standIn()
        shadowOf(app).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
        // The activity is built and set up directly rather than from home. This test has no
        // @Before, so it grants the permissions itself first.
        val activity = Robolectric.buildActivity(BankCardActivity::class.java).setup().get()
        val camera = activity.findViewById<JavaCameraView>(R.id.camera)
        val icon = activity.findViewById<ImageView>(R.id.iv_flash)

        // The icon turns the torch on and shows the open-flash image. The tv_flash label turns it
        // off again and restores the closed image, so both views act on the same flash state.
        icon.performClick()
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.mCamera.parameters.flashMode)
        assertEquals(R.mipmap.shargoo_open_flash, shadowOf(icon.drawable).createdFromResId)
        activity.findViewById<TextView>(R.id.tv_flash).performClick()
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.mCamera.parameters.flashMode)
        assertEquals(R.mipmap.shargoo_close_flash, shadowOf(icon.drawable).createdFromResId)
    }

    @Test
    fun refusedCameraPermissionClosesTheScreen() {
        standIn()
        shadowOf(app).denyPermissions(CAMERA)
        val activity = Robolectric.buildActivity(BankCardActivity::class.java).setup().get()
        // The permission request made during setup is read back and answered with every permission
        // denied.
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(CAMERA))
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        // A denial closes the screen and leaves no camera open.
        assertTrue(activity.isFinishing)
        assertEquals(null, activity.findViewById<JavaCameraView>(R.id.camera).mCamera)
    }
}
