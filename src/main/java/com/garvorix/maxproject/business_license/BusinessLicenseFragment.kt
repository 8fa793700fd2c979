/*
 * Fills a business-license form from JSON passed in the fragment arguments. The base class gets
 * the layout from getLayoutId and the presenter from newP. initData parses the "data" argument
 * with Gson into businessLicenseData and copies each field into the EditText with the matching id.
 * If the argument is missing or empty, nothing is parsed and the fields keep their layout
 * defaults.
 */
package com.garvorix.maxproject.business_license

import app.mvp.presenter.license.PBusinessLicenseFragment
import android.os.Bundle
import android.widget.EditText
import com.google.gson.Gson
import com.garvorix.max_library.base.BaseFragment
import com.garvorix.max_library.business_license.BusinessLicenseDataBean
import com.garvorix.maxproject.R

class BusinessLicenseFragment : BaseFragment<PBusinessLicenseFragment>() {
    override fun getLayoutId(): Int {
        return R.layout.fragment_business_license
    }

    override fun newP(): PBusinessLicenseFragment {
        return PBusinessLicenseFragment()
    }

    override fun initData(savedInstanceState: Bundle?) {
        // A null arguments bundle gives null, and a missing key gives the empty default; the check
        // below stops on both.
        val json = arguments?.getString("data", "")
        if (json.isNullOrEmpty()) {
            return
        }
        // Gson throws on malformed JSON, and requireView() below throws if the fragment view does
        // not exist yet.
        businessLicenseData = Gson().fromJson(json, BusinessLicenseDataBean::class.java)
        businessLicenseData?.let {
            requireView().findViewById<EditText>(R.id.edit_SetDate).setText(it.setDate)
            requireView().findViewById<EditText>(R.id.edit_Type).setText(it.type)
            requireView().findViewById<EditText>(R.id.edit_Address).setText(it.address)
            requireView().findViewById<EditText>(R.id.edit_ComposingForm)
                .setText(it.composingForm)
            requireView().findViewById<EditText>(R.id.edit_Period).setText(it.period)
            requireView().findViewById<EditText>(R.id.edit_Capital).setText(it.capital)
            requireView().findViewById<EditText>(R.id.edit_Person).setText(it.person)
            requireView().findViewById<EditText>(R.id.edit_RegNum).setText(it.regNum)
            requireView().findViewById<EditText>(R.id.edit_Name).setText(it.name)
            requireView().findViewById<EditText>(R.id.edit_Business).setText(it.business)
        }
    }

    /**
     * Holds the last parsed bean, and stays null when no usable data argument was given.
     */
    var businessLicenseData: BusinessLicenseDataBean? = null

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
