/*
 * Shows a masked summary of the name and ID number it receives. On confirmation it forwards the
 * unmasked values to LiveCheckActivity and closes.
 */
package com.garvorix.max_library.idverifyFromh5

import android.os.Bundle
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseActivity
import com.garvorix.max_library.common.route.StartUtlis
import com.garvorix.max_library.livecheck.LiveCheckActivity
import kotlinx.android.synthetic.main.activity_id_info_detials.*

class IdInputInfoDetialsActivity : BaseActivity<IdInputInfoDetials>() {
    override fun getLayoutId(): Int {
        return R.layout.activity_id_info_detials
    }

    override fun newP(): IdInputInfoDetials {
        return IdInputInfoDetials()
    }

    override fun initData(savedInstanceState: Bundle?) {
        val name = intent.getStringExtra("name")
        val idno = intent.getStringExtra("idno")
        var nameTail: String = ""
        var idnoHead: String = ""
        var idnoTail: String = ""
        // Masking drops the first character of the name: for a three-character name XYZ the label
        // starts "*YZ", and a one-character name shows only "*".
        if (name.length >= 2) nameTail = name.substring(1, name.length)
        // Keeps the first two and last two characters of the ID, with a fixed run of 14 asterisks
        // between them; an ID shorter than four characters shows only the asterisks.
        if (idno.length >= 4) {
            idnoHead = idno.substring(0, 2)
            idnoTail = idno.substring(idno.length - 2, idno.length)
        }
        tv_name_mubner.text = "*" + nameTail + ", " + idnoHead + "**************" + idnoTail
        iv_close.setOnClickListener {
            finish()
        }
        btn_next.setOnClickListener {
            StartUtlis.build(LiveCheckActivity::class.java)
                .putString("name", name)
                .putString("idno", idno)
                .navigation(context)
            finish()
        }

    }

}
