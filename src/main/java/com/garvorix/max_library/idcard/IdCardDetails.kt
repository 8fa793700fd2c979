/*
 * Shows the ID card fields passed in as JSON through the launching intent's "data" extra. initData
 * stores the extra, makes both the close icon and the next button finish the screen, and then
 * calls showData. showData parses the JSON with Gson into a DataBean and writes each field into
 * its own EditText.
 */
package com.garvorix.max_library.idcard

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.google.gson.Gson
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseActivity

class IdCardDetails : BaseActivity<PIdCardDetails>() {
    var currentData = DataBean();

    var idcardJsonData: String = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_idcard_detials
    }

    val TAG = "IdCardDetails";
    override fun initData(savedInstanceState: Bundle?) {
        idcardJsonData = intent.getStringExtra("data");

        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.btn_next).setOnClickListener {
            finish()
        }
        showData();
    }

    private fun showData() {
        // An empty extra leaves currentData as the default DataBean and leaves every field as the
        // layout defines it.
        if (idcardJsonData.isEmpty()) {
            return
        }
        currentData = Gson().fromJson(idcardJsonData, DataBean::class.java)
        if (currentData != null) {
            findViewById<EditText>(R.id.text_name).setText(currentData!!.name)
            findViewById<EditText>(R.id.text_idno).setText(currentData!!.id_no)
            findViewById<EditText>(R.id.text_gender).setText(currentData!!.gender)
            findViewById<EditText>(R.id.text_race).setText(currentData!!.race)
            findViewById<EditText>(R.id.text_birth).setText(currentData!!.birth)
            findViewById<EditText>(R.id.text_address).setText(currentData!!.address)
            findViewById<EditText>(R.id.text_issued_by).setText(currentData!!.issued_by)
            findViewById<EditText>(R.id.text_date).setText(currentData!!.valid_date)
        }
    }

    override fun newP(): PIdCardDetails {
        return PIdCardDetails();
    }
}
