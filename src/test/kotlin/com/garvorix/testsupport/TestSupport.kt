package com.garvorix.testsupport

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.garvorix.max_library.net.Api
import com.garvorix.max_library.util.BitmapUtils
import com.garvorix.maxproject.R
import com.garvorix.maxproject.home.GarvoRixMainActivity
import com.garvorix.standin.StandInServer
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertTrue
import org.opencv.android.JavaCameraView
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.net.CacheRequest
import java.net.CacheResponse
import java.net.ResponseCache
import java.net.URI
import java.net.URLConnection
import java.util.concurrent.CopyOnWriteArrayList

/** Starts the stand-in server (once) and points Api at it. */
fun standIn(): String {
    val base = StandInServer.start()
    Api.API_BASE_URL = base
    Api.API_BASE_URL_2 = base
    Api.INVOICE_VERIFY_BASE_URL = base
    Api.INVOICE_BX_BASE_URL = base
    // Every base goes to the one server. OSS gets its own path prefix, so its requests can be told
    // apart by path.
    Api.OSS_BASE_URL = base + "oss/"
    return base
}

/** Runs the main looper and lets the background threads work until [done] holds (fails after [timeoutMs]). */
fun waitUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
    // The deadline is fixed once, before the first check.
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        assertTrue("condition not reached in time", System.currentTimeMillis() < end)
        // Runs what background threads posted to the main thread; the sleep gives those threads
        // time to go on.
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
    // One last pass, so callbacks posted together with the final change have also run.
    ShadowLooper.idleMainLooper()
}

/** Opens the home screen as the app does, waits for its token, taps the entry named [entry]; the started intent. */
fun openFromHome(entry: String): Intent {
    standIn()
    val home = Robolectric.buildActivity(GarvoRixMainActivity::class.java).setup().get()
    val entries = home.findViewById<LinearLayout>(R.id.ll_entries)
    // first throws NoSuchElementException when no entry has that text.
    val button = (0 until entries.childCount).map { entries.getChildAt(it) as Button }.first { it.text == entry }
    waitUntil { com.garvorix.max_library.base.GarvoRixMax.token.isNotEmpty() }
    button.performClick()
    var started: Intent? = null
    // nextStartedActivity removes the intent it returns, so it is kept as soon as it shows up; a
    // second call would not find it.
    waitUntil { shadowOf(home).nextStartedActivity?.also { started = it } != null }
    return started!!
}

/** The activity the intent names, created and resumed. */
fun <T : Activity> launch(intent: Intent): T {
    // A wrong T is not caught here, only where the result is used.
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(intent.component!!.className) as Class<T>
    return Robolectric.buildActivity(cls, intent).setup().get()
}

/** Opens [entry] from home, grants the camera and storage, and launches the activity it starts. */
fun <T : Activity> launchFromHome(entry: String): T {
    val intent = openFromHome(entry)
    // Granted before launch, so the activity finds them when it is created.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    return launch(intent)
}

/** Every HttpURLConnection asks the default ResponseCache first: the list gets "METHOD /path" of each request. */
fun recordRequests() = CopyOnWriteArrayList<String>().also { list ->
    ResponseCache.setDefault(object : ResponseCache() {
        override fun get(uri: URI, method: String, headers: Map<String, List<String>>): CacheResponse? {
            list.add("$method ${uri.path}")
            return null
        }

        override fun put(uri: URI, conn: URLConnection): CacheRequest? = null
    })
}

/** A white picture of [width]x[height] with a QR code of each text in its rectangle (text is UTF-8 JSON). */
fun scene(width: Int, height: Int, vararg codes: Pair<Rect, String>): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(Color.WHITE)
    for ((rect, text) in codes) {
        // UTF-8 lets non-ASCII JSON text through; margin 1 leaves a one-module quiet zone.
        val hints = mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 1)
        // The code is scaled to fill the rectangle. The rectangle must lie inside the bitmap, or
        // setPixel throws.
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
    // NV21 is a full Y plane followed by interleaved V/U at half size each way: 640x480 gives
    // 307200 + 153600 = 460800 bytes. Width and height must be even.
    val out = ByteArray(w * h * 3 / 2)
    val px = IntArray(w * h)
    bitmap.getPixels(px, 0, w, 0, 0, w, h)
    for (j in 0 until h) for (i in 0 until w) {
        val c = px[j * w + i]
        val r = Color.red(c); val g = Color.green(c); val b = Color.blue(c)
        // BT.601 studio-range luma in integers: white gives ((220*255 + 128) >> 8) + 16 = 235.
        out[j * w + i] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).coerceIn(0, 255).toByte()
        if (j % 2 == 0 && i % 2 == 0) {
            // One V/U pair per 2x2 block, taken from its top-left pixel. A chroma row holds w
            // bytes, and i is even, so i is the pair's offset.
            val uv = w * h + (j / 2) * w + i
            // NV21 puts V (Cr) before U (Cb).
            out[uv] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).coerceIn(0, 255).toByte()
            out[uv + 1] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).coerceIn(0, 255).toByte()
        }
    }
    return out
}

/** Delivers the picture (640x480, the camera's preview size) as one preview frame of the camera view, while its camera is open. */
fun frame(camera: JavaCameraView, bitmap: Bitmap) {
    // mCamera is null while the camera is closed, and then no frame is delivered.
    camera.mCamera?.let { shadowOf(it).invokePreviewCallback(nv21(bitmap)) }
}

/** The 640x480 frame whose portrait view (turned clockwise, as the scanner turns it) shows the texts as QR codes side by side in [box]'s crop; in [landscape] the frame is shown as it comes. */
fun framing(camera: View, box: View, vararg texts: String, landscape: Boolean = false): Bitmap {
    val w = if (landscape) 640 else 480
    // Mat takes rows, then columns: a 480-wide, 640-tall portrait image, or 640x480 in landscape.
    val r = BitmapUtils.getCenterPreviewRect(camera, box, Mat(if (landscape) 480 else 640, w, CvType.CV_8UC4))
    val portrait = IntArray(480 * 640) { Color.WHITE }
    texts.forEachIndexed { i, text ->
        val hints = mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 0)
        // Size 0 gives the smallest matrix, one pixel per module, which is then scaled by hand
        // below.
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints)
        // Each code gets an equal slot, less 8 px across and 4 px down. For example, a 400x300
        // crop with 2 texts and 21 modules gives min(192, 296) / 21 = 9 px per module. A crop too
        // small gives 0 and draws nothing.
        val module = minOf(r.width / texts.size - 8, r.height - 4) / m.width
        // Each code starts 4 px into its slot and is centred vertically.
        val left = r.x + 4 + i * r.width / texts.size
        val top = r.y + (r.height - m.height * module) / 2
        for (y in 0 until m.height * module) for (x in 0 until m.width * module) {
            if (m.get(x / module, y / module)) portrait[(top + y) * w + left + x] = Color.BLACK
        }
    }
    val bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
    // Landscape pixel (x, y) takes portrait pixel at row x, column 479 - y, which turns the
    // portrait view back anticlockwise.
    bitmap.setPixels(if (landscape) portrait else IntArray(640 * 480) { portrait[(it % 640) * 480 + 479 - it / 640] }, 0, 640, 0, 0, 640, 480)
    return bitmap
}
