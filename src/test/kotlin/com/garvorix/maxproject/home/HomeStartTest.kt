/*
 * Checks what starting GarvoRixMainActivity does against the local server. It fetches a token,
 * downloads each catalogue model into externalCacheDir as <code>.pb, and records <code>_path and
 * <code>_version in the share_data preferences. A later start downloads only the models whose
 * stored version differs from the catalogue's.
 */
package com.garvorix.maxproject.home

import android.content.Context
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.testsupport.standIn
import com.garvorix.testsupport.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomeStartTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("share_data", Context.MODE_PRIVATE)
    // the stand-in's catalogue (stubs/com/garvorix/standin/models.json), all at version 1
    private val codes = listOf("idcard_detect", "invoice_detect", "vehicle_detect", "vehicle_which",
        "license_plate_detect", "face_detect", "face_keypoint", "vrc_ocr_corner")

    private fun file(code: String) = File(app.externalCacheDir, "$code.pb")

    @Test
    fun homeStartFetchesTokenAndStoresModels() {
        standIn()
        // The token lives in GarvoRixMax across tests, so it is cleared in order to see this start
        // fetch a new one.
        GarvoRixMax.token = ""
        Robolectric.buildActivity(GarvoRixMainActivity::class.java).setup()
        // waitUntil pumps the main looper while the token fetch and the downloads run off it,
        // failing after its timeout.
        waitUntil { codes.all { prefs.getString("${it}_version", "") == "1" } }
        assertFalse(GarvoRixMax.token.isEmpty())
        for (code in codes) {
            assertEquals(file(code).absolutePath, prefs.getString("${code}_path", ""))
            // The body the server sends for a model names its code and version, so a match proves
            // the file came from this download.
            assertEquals("stand-in model $code 1", file(code).readText())
        }
        // a model for ios is skipped
        assertFalse(prefs.contains("face_keypoint_ios_path"))
        assertFalse(file("face_keypoint_ios").exists())
    }

    @Test
    fun nextStartReusesSameVersionAndReplacesNewOne() {
        standIn()
        Robolectric.buildActivity(GarvoRixMainActivity::class.java).setup()
        waitUntil { codes.all { prefs.getString("${it}_version", "") == "1" } }
        file("idcard_detect").writeText("kept")
        file("vrc_ocr_corner").writeText("old")
        // commit() writes synchronously, so the next start sees version 0 against the catalogue's
        // 1.
        prefs.edit().putString("vrc_ocr_corner_version", "0").commit()

        Robolectric.buildActivity(GarvoRixMainActivity::class.java).setup()
        waitUntil { prefs.getString("vrc_ocr_corner_version", "") == "1" }
        Thread.sleep(300) // a needless download of the other models would be done by now
        assertEquals("stand-in model vrc_ocr_corner 1", file("vrc_ocr_corner").readText())
        // The hand-written text survives, so a model whose stored version matches was not fetched
        // again.
        assertEquals("kept", file("idcard_detect").readText())
    }
}
