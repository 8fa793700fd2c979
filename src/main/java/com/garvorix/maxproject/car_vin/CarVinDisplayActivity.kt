/*
 * Shows a VIN recognition result passed as JSON in the "data" extra. A "type" of "2" hides the
 * image and leaves the code field as the layout defines it. Any other type shows the bitmap read
 * from the "img" path and puts "code" into the number field. Close and submit both only finish the
 * activity.
 */
package com.garvorix.maxproject.car_vin

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.garvorix.max_library.base.BasePureActivity
import com.garvorix.maxproject.R
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream

class CarVinDisplayActivity : BasePureActivity() {
    /**
     * Starts as "" but is overwritten by the extra, which is null when "data" was not sent, and
     * then nothing is filled.
     */
    var jsonData:String?=""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_car_vin_display)

        jsonData = intent.getStringExtra("data")
        jsonData?.let {
            val jsonObject = JSONObject(it)
            // A missing "type" reads as "" through optString and so takes the branch that loads
            // the image.
            if (jsonObject.optString("type")=="2"){
                findViewById<ImageView>(R.id.iv_img).visibility = View.GONE
            }else{
                findViewById<ImageView>(R.id.iv_img).visibility = View.VISIBLE
                val bitmapPath = jsonObject.optString("img")
                // use closes the stream once decoding returns. FileInputStream throws if the path
                // does not exist, including the "" that optString returns when "img" is absent.
                val bitmap = FileInputStream(File(bitmapPath)).use { BitmapFactory.decodeStream(it) }
                findViewById<ImageView>(R.id.iv_img).setImageBitmap(bitmap)

                val code = jsonObject.optString("code")
                findViewById<EditText>(R.id.et_number).setText(code)
            }

        }


        findViewById<ImageView>(R.id.iv_close).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })

        // Submit ignores any edit made to the code field and just closes the screen.
        findViewById<TextView>(R.id.btn_submit).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
    }
}
