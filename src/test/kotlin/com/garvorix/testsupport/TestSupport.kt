package com.garvorix.testsupport

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.widget.Button
import android.widget.LinearLayout
import com.garvorix.max_library.net.Api
import com.garvorix.maxproject.R
import com.garvorix.maxproject.home.GarvoRixMainActivity
import com.garvorix.standin.StandInServer
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertTrue
import org.opencv.android.JavaCameraView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Starts the stand-in server (once) and points Api at it. */
fun standIn(): String {
    val base = StandInServer.start()
    Api.API_BASE_URL = base
    Api.API_BASE_URL_2 = base
    Api.INVOICE_VERIFY_BASE_URL = base
    Api.INVOICE_BX_BASE_URL = base
    Api.OSS_BASE_URL = base + "oss/"
    return base
}

/** Runs the main looper and lets the background threads work until [done] holds (fails after [timeoutMs]). */
fun waitUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        assertTrue("condition not reached in time", System.currentTimeMillis() < end)
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
    ShadowLooper.idleMainLooper()
}

/** Opens the home screen as the app does, waits for its token, taps the entry named [entry]; the started intent. */
fun openFromHome(entry: String): Intent {
    standIn()
    val home = Robolectric.buildActivity(GarvoRixMainActivity::class.java).setup().get()
    val entries = home.findViewById<LinearLayout>(R.id.ll_entries)
    val button = (0 until entries.childCount).map { entries.getChildAt(it) as Button }.first { it.text == entry }
    waitUntil { com.garvorix.max_library.base.GarvoRixMax.token.isNotEmpty() }
    button.performClick()
    var started: Intent? = null
    waitUntil { shadowOf(home).nextStartedActivity?.also { started = it } != null }
    return started!!
}

/** The activity the intent names, created and resumed. */
fun <T : Activity> launch(intent: Intent): T {
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(intent.component!!.className) as Class<T>
    return Robolectric.buildActivity(cls, intent).setup().get()
}

/** A white picture of [width]x[height] with a QR code of each text in its rectangle (text is UTF-8 JSON). */
fun scene(width: Int, height: Int, vararg codes: Pair<Rect, String>): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(Color.WHITE)
    for ((rect, text) in codes) {
        val hints = mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 1)
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, rect.width(), rect.height(), hints)
        for (y in 0 until rect.height()) for (x in 0 until rect.width()) {
            if (matrix.get(x, y)) bitmap.setPixel(rect.left + x, rect.top + y, Color.BLACK)
        }
    }
    return bitmap
}

/** The picture as the camera's NV21 preview bytes. */
fun nv21(bitmap: Bitmap): ByteArray {
    val w = bitmap.width
    val h = bitmap.height
    val out = ByteArray(w * h * 3 / 2)
    val px = IntArray(w * h)
    bitmap.getPixels(px, 0, w, 0, 0, w, h)
    for (j in 0 until h) for (i in 0 until w) {
        val c = px[j * w + i]
        val r = Color.red(c); val g = Color.green(c); val b = Color.blue(c)
        out[j * w + i] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).coerceIn(0, 255).toByte()
        if (j % 2 == 0 && i % 2 == 0) {
            val uv = w * h + (j / 2) * w + i
            out[uv] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).coerceIn(0, 255).toByte()
            out[uv + 1] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).coerceIn(0, 255).toByte()
        }
    }
    return out
}

/** Delivers the picture (640x480, the camera's preview size) as one preview frame of the camera view. */
fun frame(camera: JavaCameraView, bitmap: Bitmap) {
    shadowOf(camera.mCamera).invokePreviewCallback(nv21(bitmap))
}
