/*
 * Covers the bank receipt feature in three parts. FragmentControl replaces a fragment when one is
 * added under an existing key. The scan screen is opened from "银行回单扫描" in portrait and landscape.
 * The list screen, opened from "银行回单列表", turns gallery pictures into selectable items. pick()
 * writes a 400×400 JPEG carrying the answer JSON to the cache dir, triggers the pick through a
 * tap, and answers the ACTION_PICK request with that file's URI. state() folds the item list, the
 * selection and the visible fragments into one string, so each step needs a single assertion.
 */
package com.garvorix.max_library.bank_receipt

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.garvorix.max_library.util.FragmentControl
import com.garvorix.max_library.view.dialog.MsgShargooDialog
import com.garvorix.maxproject.R
import com.garvorix.testsupport.frame
import com.garvorix.testsupport.launch
import com.garvorix.testsupport.openFromHome
import com.garvorix.testsupport.scene
import com.garvorix.testsupport.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.android.JavaCameraView
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BankReciptTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun grant() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /**
     * Reads the text of a TextView found by id under this view. The tests use it on hosts,
     * fragments and dialogs alike.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun controlMadeWithItsLayoutAloneReplacesTheFragmentUnderAKey() {
        // Only the container id is given. Both callbacks are empty because the test looks at
        // nothing but the fragment map.
        val control = object : FragmentControl(R.id.fl_content) {
            override fun initFragment() {}
            override fun selectedChange(key: String) {}
        }
        control.addFragment(Fragment(), "a")
        val second = Fragment()
        control.addFragment(second, "a")
        // Adding under the existing key "a" replaces the first fragment, so the map holds one
        // entry: the second fragment.
        assertEquals(mapOf("a" to second), control.getFragments())
    }

    @Test
    fun scanShowsTheReceipt() {
        val activity = launch<BankReciptScanActivity>(openFromHome("银行回单扫描"))
        activity.findViewById<View>(R.id.btn_capat).performClick()
        // The receipt answer sits in the rectangle (190,110)-(450,370) of the 640×480 scene.
        frame(activity.findViewById<JavaCameraView>(R.id.cameraview),
            scene(640, 480, Rect(190, 110, 450, 370) to """{"ocr":{"flag":true,"res":{"RA":"6222","PN":"王五","M":"100.00"}}}"""))
        var started: Intent? = null
        // Polls until the scanner starts a screen and keeps that intent. nextStartedActivity gives
        // each intent out only once.
        waitUntil { shadowOf(app).nextStartedActivity?.also { started = it } != null }
        assertTrue(activity.isFinishing)
        assertTrue(File(JSONObject(started!!.getStringArrayListExtra("datas")!![0]).getString("imgPath")).isFile)
        // The started screen is launched as a plain Activity and read through its decor view. RA,
        // PN and M must appear in their edit texts.
        val host = launch<Activity>(started!!).window.decorView
        assertEquals("6222", host.text(R.id.edit_RA))
        assertEquals("王五", host.text(R.id.edit_PN))
        assertEquals("100.00", host.text(R.id.edit_M))
    }

    @Test
    fun landscapeScanShowsTheReceipt() {
        // Switches the qualifiers to landscape before reusing the portrait test, so the same
        // receipt must come through in that orientation.
        RuntimeEnvironment.setQualifiers("+land")
        scanShowsTheReceipt()
    }

    /** Picks a picture showing [json] from the gallery (after [tap]) and waits for the answer. */
    private fun pick(activity: BankReciptDisplayActivity, name: String, json: String, tap: () -> Unit) {
        val file = File(app.cacheDir, "$name.jpg")
        // The answer sits in the centre square (50,50)-(350,350) of the picture, saved as JPEG at
        // quality 95.
        file.outputStream().use { scene(400, 400, Rect(50, 50, 350, 350) to json).compress(Bitmap.CompressFormat.JPEG, 95, it) }
        tap()
        // The main looper is idled so the tap has started its ACTION_PICK request before the
        // request is read.
        ShadowLooper.idleMainLooper()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The wait ends on either outcome, the new item or a MsgShargooDialog, so a failed answer
        // does not stall here.
        waitUntil { activity.mAdapterData.any { it.imgPath == file.path } || ShadowDialog.getShownDialogs().any { it is MsgShargooDialog } }
    }

    /**
     * Builds a successful answer whose only result field is RA.
     */
    private fun ocr(ra: String) = """{"ocr":{"flag":true,"res":{"RA":"$ra"}}}"""

    private fun item(activity: BankReciptDisplayActivity, i: Int): View {
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler)
        ShadowLooper.idleMainLooper()
        // The recycler is measured and laid out at 2000×300 so view holders are bound. Without a
        // layout, findViewHolderForAdapterPosition would find none.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 2000, 300)
        return recycler.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Paths of the items, the selected one marked with "*", and the RA of the fragment on show. */
    private fun state(activity: BankReciptDisplayActivity): String {
        ShadowLooper.idleMainLooper()
        // Example: "a.jpg*,add A1" means the items a.jpg (selected) and add, with A1 as the RA of
        // the one fragment on show.
        val items = activity.mAdapterData.joinToString(",") { File(it.imgPath!!).name + if (it.isSelect) "*" else "" }
        val shown = activity.fragmentControl.getFragments().values.filter { it.isAdded && !it.isHidden }
        return items + " " + shown.joinToString(",") { it.requireView().text(R.id.edit_RA) }
    }

    @Test
    fun galleryPicksBecomeSelectableItems() {
        val activity = launch<BankReciptDisplayActivity>(openFromHome("银行回单列表"))
        // At first, item 0 is the add entry. The picked picture goes in before it, becomes
        // selected and shows its own fragment.
        pick(activity, "a", ocr("A1")) { item(activity, 0).performClick() }
        assertEquals("a.jpg*,add A1", state(activity))
        pick(activity, "b", ocr("B1")) { item(activity, 1).performClick() }
        assertEquals("a.jpg,b.jpg*,add B1", state(activity))

        // Tapping an existing item selects it and brings its fragment back without any pick.
        item(activity, 0).performClick()
        assertEquals("a.jpg*,b.jpg,add A1", state(activity))

        // Picking through tv_collection puts c.jpg in place of the selected a.jpg, and the
        // fragment map stays at two entries.
        pick(activity, "c", ocr("C1")) { activity.findViewById<View>(R.id.tv_collection).performClick() }
        assertEquals("c.jpg*,b.jpg,add C1", state(activity))
        assertEquals(2, activity.fragmentControl.getFragments().size)

        // A failed answer shows its fail text as the dialog title. The list, the selection and the
        // screen stay as they were.
        pick(activity, "d", """{"fail":"回单不清晰"}""") { item(activity, 2).performClick() }
        assertEquals("回单不清晰", ShadowDialog.getLatestDialog().window!!.decorView.text(com.garvorix.max_library.R.id.tv_dialog_title))
        assertEquals("c.jpg*,b.jpg,add C1", state(activity))
        assertFalse(activity.isFinishing)
    }
}
