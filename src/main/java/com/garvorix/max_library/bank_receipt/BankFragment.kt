/*
 * Fills the fragment_bank form from a BankResBean passed as a JSON string under the "data"
 * argument: initData parses it with Gson and copies its RA, RB, RN, PA, PB, PN, M, D and N values
 * into the matching EditTexts.
 */
package com.garvorix.max_library.bank_receipt

import android.os.Bundle
import android.widget.EditText
import com.google.gson.Gson
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseFragment

class BankFragment : BaseFragment<PBankFragment>(){
    override fun getLayoutId(): Int {
        return R.layout.fragment_bank
    }

    /**
     * Stays null unless initData found a non-empty data argument.
     */
    var data: BankResBean?=null

    override fun initData(savedInstanceState: Bundle?) {
        val dataStr=arguments?.getString("data","")
        // With no arguments or an empty string, every field keeps its layout default.
        if (dataStr.isNullOrEmpty()) return
        data=Gson().fromJson(dataStr, BankResBean::class.java)
       // requireView throws if the fragment has no view yet, so initData must run after the layout
       // is inflated.
       val edit_RA= requireView().findViewById<EditText>(R.id.edit_RA)
        edit_RA.setText(data?.RA)
        val edit_RB= requireView().findViewById<EditText>(R.id.edit_RB)
        edit_RB.setText(data?.RB)
        val edit_RN= requireView().findViewById<EditText>(R.id.edit_RN)
        edit_RN.setText(data?.RN)
        val edit_PA= requireView().findViewById<EditText>(R.id.edit_PA)
        edit_PA.setText(data?.PA)
        val edit_PB= requireView().findViewById<EditText>(R.id.edit_PB)
        edit_PB.setText(data?.PB)
        val edit_PN= requireView().findViewById<EditText>(R.id.edit_PN)
        edit_PN.setText(data?.PN)
        val edit_M=requireView().findViewById<EditText>(R.id.edit_M)
        edit_M.setText(data?.M)
        val edit_D=requireView().findViewById<EditText>(R.id.edit_D)
        edit_D.setText(data?.D)
        val edit_N=requireView().findViewById<EditText>(R.id.edit_N)
        edit_N.setText(data?.N)
    }

    override fun newP(): PBankFragment {
        return PBankFragment()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
