/*
 * Helpers that drive the live check's camera in Robolectric, used by other test packages too,
 * followed by tests of the live check itself. startLiveCheck must come first, because it grants
 * permissions and runs out the countdown. face builds scene text, faceFrame draws it into a camera
 * frame, show feeds that frame until a condition holds, and passLiveCheck chains two show calls
 * (mouth open, then shut) on the mouthOpen and mouthClose counters. Dialogs and started activities
 * are found by polling. Every test ends with settle, and the paid flag is reset afterwards, so no
 * state carries into the next test.
 */
package com.garvorix.max_library.livecheck

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.View
import android.widget.TextView
import com.garvorix.max_library.R
import com.garvorix.max_library.common.SuccessActivity
import com.garvorix.max_library.util.BitmapUtils
import com.garvorix.max_library.view.dialog.MsgShargooDialog
import com.garvorix.standin.StandInServer
import com.garvorix.testsupport.frame
import com.garvorix.testsupport.launch
import com.garvorix.testsupport.openFromHome
import com.garvorix.testsupport.scene
import com.garvorix.testsupport.waitUntil
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.android.JavaCameraView
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

/** Grants the camera and storage, opens the live check and lets its 3 s countdown run out. */
internal fun startLiveCheck(intent: Intent): LiveCheckActivity {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    val a = launch<LiveCheckActivity>(intent)
    assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tv_countdown).visibility)
    // The main looper is idled 4 s, one second past the 3 s countdown, so by then the countdown
    // view must be gone.
    ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
    assertEquals(View.GONE, a.findViewById<View>(R.id.tv_countdown).visibility)
    return a
}

/** Scene text: face score and box (mode 5), mouth open or shut (mode 6), then extra keys. */
internal fun face(face: String = "0.99,.16,.16,.68,.68", open: Boolean = true, extra: String = "") =
    "{\"tf\":{\"5\":\"$face\",\"6\":\"" + (0 until 24).joinToString(",") { if (it == 20 || open && it == 19) "1" else "0" } +
        "\"}$extra}"

/** The 640x480 camera frame whose capture (rotated and mirrored by the activity) shows [text] in the face circle. */
internal fun faceFrame(a: LiveCheckActivity, text: String): Bitmap {
    // Maps the round view onto a 640x480 Mat to get the preview rect. The face square's side is
    // 64% of the rect's shorter side, centred in it. For example, a 400x300 rect gives a side of
    // 192.
    val r = BitmapUtils.getCenterPreviewRect(a.findViewById(R.id.cameraview), a.findViewById(R.id.roundView),
        Mat(640, 480, CvType.CV_8UC4))
    val side = minOf(r.width, r.height) * 64 / 100
    val cx = r.x + r.width / 2
    val cy = r.y + r.height / 2
    // The scene is drawn at 480x640, the portrait capture as the activity sees it.
    val capture = scene(480, 640, Rect(cx - side / 2, cy - side / 2, cx + side / 2, cy + side / 2) to text)
    val px = IntArray(480 * 640).also { capture.getPixels(it, 0, 480, 0, 0, 480, 640) }
    // For each output index, x = it % 640 and y = it / 640. The value is taken from capture row
    // 639 - x, column 479 - y, which rotates and mirrors the portrait capture back into a
    // landscape frame. For example, it = 0 reads px[639*480 + 479], the capture's bottom-right
    // pixel.
    val out = IntArray(640 * 480) { px[(639 - it % 640) * 480 + 479 - it / 640] }
    return Bitmap.createBitmap(out, 640, 480, Bitmap.Config.ARGB_8888)
}

/** Shows [text] to the camera (one frame whenever no check runs, so every 4th is checked) until [done]. */
internal fun show(a: LiveCheckActivity, text: String, done: () -> Boolean) {
    val cam = a.findViewById<JavaCameraView>(R.id.cameraview)
    val bitmap = faceFrame(a, text)
    waitUntil(30000) {
        // waitUntil repeats this block. A frame goes in on a poll only when no face or mouth check
        // runs and the camera is open, and done() ends the wait.
        if (!a.isChackFace && !a.isChackMouth && cam.mCamera != null) frame(cam, bitmap)
        done()
    }
}

/** Opens the mouth twice and shuts it once in front of the camera. */
internal fun passLiveCheck(a: LiveCheckActivity, extra: String = "") {
    // Two mouth opens are needed before one close is counted. The extra keys go into both scenes.
    show(a, face(extra = extra)) { a.mouthOpen >= 2 }
    show(a, face(open = false, extra = extra)) { a.mouthClose >= 1 }
}

/** Lets the live check's last frames and calls end inside the test, so none of them reaches the next test. */
internal fun settle() {
    // The sleep gives background threads half a second, and then every task queued on the main
    // looper runs.
    Thread.sleep(500)
    ShadowLooper.idleMainLooper()
}

/** The message dialogs on show (a loading dialog may have been shown after them). */
internal fun msgDialogs() = ShadowDialog.getShownDialogs().filter { it is MsgShargooDialog && it.isShowing }

/**
 * Waits until a message dialog is showing and returns the last one shown.
 */
internal fun latestMsgDialog(): MsgShargooDialog {
    waitUntil { msgDialogs().isNotEmpty() }
    return msgDialogs().last() as MsgShargooDialog
}

internal fun MsgShargooDialog.text(id: Int) = findViewById<TextView>(id).text.toString()

internal fun nextStarted(): Intent {
    var started: Intent? = null
    // nextStartedActivity removes the intent it returns, so successive nextStarted calls yield
    // successive started activities.
    waitUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { started = it } != null }
    return started!!
}

@RunWith(RobolectricTestRunner::class)
class LiveCheckTest {
    @After
    fun unpaid() {
        settle()
        // Resets the paid flag after settling, so every test starts with the unpaid answer.
        StandInServer.setPaid(false)
    }

    @Test
    fun paidCheckOpensSuccessAndBackReportsTheImage() {
        // With the paid flag set, a passed check must open SuccessActivity titled with the check's
        // name.
        StandInServer.setPaid(true)
        val a = startLiveCheck(openFromHome("活体检测"))
        passLiveCheck(a)
        val success = nextStarted()
        assertEquals(SuccessActivity::class.java.name, success.component!!.className)
        assertEquals("活体检测", success.getStringExtra("title"))
        launch<SuccessActivity>(success).findViewById<View>(R.id.text_back).performClick()
        val image = JSONObject(ShadowToast.getTextOfLatestToast()).getString("image")
        // The image path reported on back must name an existing file. The path is also the
        // assertion message.
        assertTrue(image, File(image).isFile)
    }

    @Test
    fun unpaidShowsTheMessageAndRetryStartsAgain() {
        // Without setPaid, the server's answer names the unpaid service in the dialog title.
        val a = startLiveCheck(openFromHome("活体检测"))
        passLiveCheck(a)
        val dialog = latestMsgDialog()
        assertEquals("未开通付费服务: live_detection_sdk", dialog.text(R.id.tv_dialog_title))
        dialog.findViewById<View>(R.id.tv_dialog_yes).performClick()
        // The retry button must reset both mouth counters, show the countdown again and reopen the
        // camera.
        assertEquals(0, a.mouthOpen + a.mouthClose)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tv_countdown).visibility)
        assertNotNull(a.findViewById<JavaCameraView>(R.id.cameraview).mCamera)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun landscapePreviewShowsTheFrame() {
        RuntimeEnvironment.setQualifiers("+land")
        val cam = startLiveCheck(openFromHome("活体检测")).findViewById<JavaCameraView>(R.id.cameraview)
        frame(cam, Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) })
        val shown = Bitmap.createBitmap(cam.width, cam.height, Bitmap.Config.ARGB_8888)
        cam.draw(Canvas(shown))
        assertTrue(Color.red(shown.getPixel(cam.width / 2, cam.height / 2)) > 200)
    }

    @Test
    fun faceMessages() {
        val a = startLiveCheck(openFromHome("活体检测"))
        val roundView = a.findViewById<com.garvorix.max_library.livecheck.view.RoundView>(R.id.roundView)
        // A score of 0.5 counts as no face. With score 0.99, the small .3 to .4 box asks the user
        // to come closer and the large .1 to .8 box asks them to move away. No mouth may be
        // counted in the meantime.
        for ((box, msg) in listOf("0.5,.16,.16,.68,.68" to "未检测到人脸", "0.99,.3,.3,.4,.4" to "请靠近一点",
                "0.99,.1,.1,.8,.8" to "请远离一点")) {
            show(a, face(box)) { roundView.msg == msg }
        }
        assertEquals(0, a.mouthOpen + a.mouthClose)
    }

    @Test
    fun after120sTheRetryDialogShows() {
        val a = startLiveCheck(openFromHome("活体检测"))
        // No dialog may show at 115 s. By 117 s the retry dialog must show and the camera must be
        // released. Tapping yes must reopen the camera.
        ShadowLooper.idleMainLooper(115, TimeUnit.SECONDS)
        assertTrue(msgDialogs().isEmpty())
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        val dialog = latestMsgDialog()
        assertEquals("正对手机更容易成功", dialog.text(R.id.tv_dialog_title))
        assertNull(a.findViewById<JavaCameraView>(R.id.cameraview).mCamera)
        dialog.findViewById<View>(R.id.tv_dialog_yes).performClick()
        assertNotNull(a.findViewById<JavaCameraView>(R.id.cameraview).mCamera)
    }
}
