/*
 * Parses a bank card result from the "data" fragment argument with Gson into BankCardDataBean. It
 * then copies the bank name, card number and validity date into the three edit fields. Without
 * that argument the fields stay as the layout defines them.
 */
package com.garvorix.maxproject.card

import android.os.Bundle
import android.widget.EditText
import com.google.gson.Gson
import com.garvorix.max_library.bank_card.BankCardDataBean
import com.garvorix.max_library.base.BaseFragment
import com.garvorix.maxproject.R

class BankCardFragment : BaseFragment<BankCardPresenter>() {
    /**
     * Holds the parsed bean and stays null when the argument is absent or empty.
     */
    var data:BankCardDataBean?=null
    override fun newP(): BankCardPresenter {
        return BankCardPresenter()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_bank_card
    }

    override fun initData(savedInstanceState: Bundle?) {
        // This local shadows the property, so this.data below is the field. It is null without
        // arguments and "" when the key is missing; isNullOrEmpty skips both.
        val data = arguments?.getString("data","")
        if (!data.isNullOrEmpty()){
            val gson = Gson()
            this.data = gson.fromJson(data,BankCardDataBean::class.java)
            this.data?.let {
                requireView().findViewById<EditText>(R.id.edit_bank_name).setText(it.bank_name)
                requireView().findViewById<EditText>(R.id.edit_card_no).setText(it.card_no)
                requireView().findViewById<EditText>(R.id.edit_valid_date).setText(it.valid_date)

            }


        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
