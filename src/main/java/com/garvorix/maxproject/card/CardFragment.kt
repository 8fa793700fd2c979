/*
 * Parses a business card result from the "data" argument with Gson into CardDataBean and fills the
 * card's edit fields. The name is set as is. Company, department, title, both phone numbers,
 * address and email are lists, and joinWithComma merges each into one line. An absent or empty
 * argument leaves data null and the fields untouched. It reuses BankCardPresenter as its
 * presenter.
 */
package com.garvorix.maxproject.card

import android.os.Bundle
import android.widget.EditText
import com.google.gson.Gson
import com.garvorix.max_library.base.BaseFragment
import com.garvorix.max_library.card.CardDataBean
import com.garvorix.maxproject.R

class CardFragment : BaseFragment<BankCardPresenter>() {
    var data:CardDataBean?=null
    override fun newP(): BankCardPresenter {
        return BankCardPresenter()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_cards
    }

    override fun initData(savedInstanceState: Bundle?) {
        val data = arguments?.getString("data","")
        // The fragment fills the fields only when the argument holds some text, so arguments ==
        // null and a missing key both skip parsing.
        if (!data.isNullOrEmpty()){
            val gson = Gson()
            this.data = gson.fromJson(data,CardDataBean::class.java)
            this.data?.let { cardInfo ->
                requireView().findViewById<EditText>(R.id.edit_name).setText(cardInfo.name)
                requireView().findViewById<EditText>(R.id.edit_company).setText(joinWithComma(cardInfo.company))
                requireView().findViewById<EditText>(R.id.edit_department).setText(joinWithComma(cardInfo.department))
                requireView().findViewById<EditText>(R.id.edit_title).setText(joinWithComma(cardInfo.title))
                requireView().findViewById<EditText>(R.id.edit_tel_cell).setText(joinWithComma(cardInfo.tel_cell))
                requireView().findViewById<EditText>(R.id.edit_tel_work).setText(joinWithComma(cardInfo.tel_work))
                requireView().findViewById<EditText>(R.id.edit_addr).setText(joinWithComma(cardInfo.addr))
                requireView().findViewById<EditText>(R.id.edit_email).setText(joinWithComma(cardInfo.email))
            }
        }
    }

    // Joins the items with a full-width comma, without a trailing one
    fun joinWithComma(list: List<String>): String {
        // An empty list gives "" directly, so the loop below always runs at least once.
        if (list.isEmpty()) return ""
        var result = ""
        for (item in list) {
            // Each item gets a full-width comma appended. For example, ["A", "B"] builds "A，B，"
            // before the trim.
            result += item + "，"
        }
        if (result.isNotEmpty()) {
            // Drops the final character, which is the last appended comma, because the full-width
            // comma is a single char. So "A，B，" becomes "A，B", and [""] gives "".
            result = result.substring(0, result.length - 1)
        }
        return result
    }


    override fun onDestroyView() {
        super.onDestroyView()

    }
}
