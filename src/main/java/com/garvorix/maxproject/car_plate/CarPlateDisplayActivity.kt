/*
 * Shows a car plate result passed as a JSON string in the "data" extra. A "type" of "2" hides the
 * image. Any other type fills the number and color fields and shows the image decoded from the
 * file path in "img". The submit button and the close icon both only call finish().
 */
package com.garvorix.maxproject.car_plate

import android.graphics.BitmapFactory
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.garvorix.max_library.R as LibR
import com.garvorix.max_library.base.BaseEmptyActivity
import com.garvorix.maxproject.R
import org.json.JSONObject

class CarPlateDisplayActivity : BaseEmptyActivity() {
    override fun getLayoutId(): Int {
        return LibR.layout.activity_car_plate_display
    }

    /**
     * Assigned only when the "data" extra is present, from the JSON "type" field.
     */
    lateinit var type:String
    var jsonData: String? = null

    override fun initData() {
        jsonData = intent.getStringExtra("data")
        jsonData?.let {
            val jsonObject = JSONObject(it)
            // optString returns "" for a missing key, so a JSON without "type" takes the else
            // branch.
            type = jsonObject.optString("type")

            if (type=="2"){
                findViewById<ImageView>(R.id.iv_img).visibility = View.GONE
            }else{
                val imgpath = jsonObject.optString("img")
                val number = jsonObject.optString("number")
                val color = jsonObject.optString("color")
                findViewById<EditText>(R.id.et_number).setText(number)
                findViewById<EditText>(R.id.et_color).setText(color)
                // decodeFile returns null for a missing or undecodable path, and
                // setImageBitmap(null) then leaves the ImageView empty while it is still made
                // visible.
                val bitmap = BitmapFactory.decodeFile(imgpath)
                findViewById<ImageView>(R.id.iv_img).setImageBitmap(bitmap)
                findViewById<ImageView>(R.id.iv_img).visibility = View.VISIBLE
            }

        }


        // The number and color the user may have edited are not read here; submit only closes the
        // screen.
        findViewById<TextView>(R.id.btn_submit).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })

        findViewById<ImageView>(R.id.iv_close).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
    }

}
