/*
 * Checks GetJsonDataUtils against the asset sample.json. copyAsstesToSD copies an asset into
 * externalCacheDir once and returns the absolute path of the copy. getJson returns the asset's
 * text, and an asset that does not exist gives null.
 */
package com.garvorix.max_library.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GetJsonDataUtilsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun copiesAssetToCacheOnceAndReadsItAsText() {
        val path = GetJsonDataUtils.copyAsstesToSD(app, "sample.json", "copy.json")!!
        assertEquals(File(app.externalCacheDir, "copy.json").absolutePath, path)
        assertEquals("{\"name\":\n\"sample\"}\n", File(path).readText())

        // Overwriting the copy shows that the second call leaves an existing target untouched;
        // getJson's result below lacks the newlines that the copy keeps.
        File(path).writeText("kept")
        assertEquals(path, GetJsonDataUtils.copyAsstesToSD(app, "sample.json", "copy.json"))
        assertEquals("kept", File(path).readText())

        assertEquals("{\"name\":\"sample\"}", GetJsonDataUtils.getJson("sample.json", app))
    }

    @Test
    fun missingAssetGivesNoPathNowOrLater() {
        assertNull(GetJsonDataUtils.copyAsstesToSD(app, "missing.json", "missing.json"))
        assertNull(GetJsonDataUtils.copyAsstesToSD(app, "missing.json", "missing.json"))
    }
}
