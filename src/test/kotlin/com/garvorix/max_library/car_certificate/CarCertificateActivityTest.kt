/*
 * Checks the vehicle certificate scanner opened from "合格证识别". A capture frame carrying a 23-field
 * answer must be posted to the vehicle certificate OCR endpoint. The scanner then finishes and
 * starts FragmentHostActivity with CarCertificateFragment and the saved image. Every value must
 * show in its edit text. The fields list is the single source for the answer keys, the values and
 * the final checks.
 */
package com.garvorix.max_library.car_certificate

import android.graphics.Rect
import android.widget.EditText
import android.widget.ImageView
import com.garvorix.max_library.R
import com.garvorix.maxproject.car_certificate.CarCertificateFragment
import com.garvorix.maxproject.home.FragmentHostActivity
import com.garvorix.testsupport.frame
import com.garvorix.testsupport.launch
import com.garvorix.testsupport.launchFromHome
import com.garvorix.testsupport.recordRequests
import com.garvorix.testsupport.scene
import com.garvorix.testsupport.waitUntil
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ResponseCache

@RunWith(RobolectricTestRunner::class)
class CarCertificateActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The default ResponseCache is set back to null after every test.
     */
    @After
    fun stopRecording() = ResponseCache.setDefault(null)

    @Test
    fun capturedCertificateIsRecognisedAndShown() {
        val requests = recordRequests()
        val activity = launchFromHome<CarCertificateActivity>("合格证识别")
        // display field -> value; its ocr key is the field's name after "edit_" with a small first letter
        val fields = listOf(
            R.id.edit_CertificationNo to "WCB123456789",
            R.id.edit_CertificateDate to "2023-05-06",
            R.id.edit_CarBrand to "红旗",
            R.id.edit_Manufacturer to "一汽",
            R.id.edit_CarName to "轿车",
            R.id.edit_CarModel to "CA7200",
            R.id.edit_VinNo to "LFP8C7PC0P1A00001",
            R.id.edit_CarColor to "黑",
            R.id.edit_EngineType to "CA4GC20",
            R.id.edit_EngineNo to "E0001",
            R.id.edit_FuelType to "汽油",
            R.id.edit_Displacement to "1989",
            R.id.edit_Power to "165",
            R.id.edit_EmissionStandard to "国六",
            R.id.edit_TyreNum to "4",
            R.id.edit_Wheelbase to "2990",
            R.id.edit_AxleNum to "2",
            R.id.edit_SteeringType to "方向盘",
            R.id.edit_TotalWeight to "2200",
            R.id.edit_SaddleMass to "0",
            R.id.edit_LimitPassenger to "5",
            R.id.edit_SpeedLimit to "220",
            R.id.edit_ManufactureDate to "2023-05-01"
        )
        // Keys come from resource entry names with "edit_" removed and the first letter lowered.
        // For example, edit_VinNo gives vinNo and edit_CertificationNo gives certificationNo.
        val ocr = JSONObject().put("ocr", JSONObject(fields.associate { (id, value) ->
            app.resources.getResourceEntryName(id).removePrefix("edit_").replaceFirstChar { it.lowercase() } to value
        })).toString()
        activity.findViewById<ImageView>(R.id.iv_capt).performClick()
        // The capture tap comes before the frame. The answer sits in the rectangle
        // (170,90)-(470,390) of a 640×480 scene.
        frame(activity.findViewById(R.id.camera), scene(640, 480, Rect(170, 90, 470, 390) to ocr))
        waitUntil { activity.isFinishing }
        // The recorded POST proves the capture went to the vehicle certificate endpoint.
        assertTrue(requests.contains("POST /gauss/api/vehicle_certificate_ocr.json"))

        val host = shadowOf(app).nextStartedActivity
        assertEquals(listOf(CarCertificateFragment::class.java.name), host.getStringArrayListExtra("fragments"))
        val json = JSONObject(host.getStringArrayListExtra("datas")!![0])
        // The hand-off JSON's imgPath must equal the scanner's saveImagePath and name a non-empty
        // file.
        assertEquals(activity.saveImagePath, json.getString("imgPath"))
        assertTrue(File(json.getString("imgPath")).length() > 0)

        val display = launch<FragmentHostActivity>(host)
        // Each of the 23 values must appear in its edit text once the host is launched with the
        // started intent.
        for ((id, value) in fields) assertEquals(value, display.findViewById<EditText>(id).text.toString())
    }
}
