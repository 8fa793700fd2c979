/*
 * Parses a JSON string passed in the fragment arguments under the key "data" into a
 * DriverRestBeanData, keeps it in the public data field, and fills the layout's edit boxes from
 * it. The bean's type picks the side shown: "0" reveals ll_face and hides ll_back, "1" does the
 * reverse, and each side fills its own set of EditTexts. Because initData calls requireView(), it
 * needs the fragment's view to exist already, or requireView() throws IllegalStateException.
 */
package com.garvorix.maxproject.car_driver

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.garvorix.max_library.base.BaseFragment
import com.garvorix.max_library.bean.DriverRestBeanData
import com.garvorix.maxproject.R

class DriverFrontFragment : BaseFragment<DriverFrontPresenter>() {
    override fun newP(): DriverFrontPresenter = DriverFrontPresenter()

    // layout resource id
    override fun getLayoutId(): Int =  R.layout.fragment_driver_front

    override fun initData(savedInstanceState: Bundle?) {

        // Null when arguments is absent and "" when the key is missing; the isNullOrEmpty check
        // below treats both as no data and leaves the view as the layout defines it.
        val stringData = arguments?.getString("data","")
        if(!stringData.isNullOrEmpty()){
            data = Gson().fromJson<DriverRestBeanData>(stringData, DriverRestBeanData::class.java)
            // Any type other than "0" or "1", or a null bean, matches neither branch and leaves
            // every view unchanged.
            if(data?.type == "0"){//正页
                requireView().findViewById<TextView>(R.id.tv_face).text = "正页"
                requireView().findViewById<LinearLayout>(R.id.ll_back).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.ll_face).visibility = View.VISIBLE

                //赋值
                requireView().findViewById<EditText>(R.id.edit_Name).setText(data!!.name)
                // data!! cannot throw here: this branch is reached only when data?.type equalled
                // "0", which needs a non-null bean.
                requireView().findViewById<EditText>(R.id.edit_Sex).setText(data!!.sex)
                requireView().findViewById<EditText>(R.id.edit_Nationality).setText(data!!.nationality)
                requireView().findViewById<EditText>(R.id.edit_Address).setText(data!!.address)
                requireView().findViewById<EditText>(R.id.edit_DateOfBirth).setText(data!!.dateOfBirth)
                requireView().findViewById<EditText>(R.id.edit_DateOfFirstIssue).setText(data!!.dateOfFirstIssue)
                requireView().findViewById<EditText>(R.id.edit_Class).setText(data!!.licenseClass)
                requireView().findViewById<EditText>(R.id.edit_StartDate).setText(data!!.startDate)
                requireView().findViewById<EditText>(R.id.edit_EndDate).setText(data!!.endDate)
                requireView().findViewById<EditText>(R.id.edit_CardCode).setText(data!!.cardCode)
                requireView().findViewById<EditText>(R.id.edit_ArchivesCode).setText(data!!.archivesCode)
                requireView().findViewById<EditText>(R.id.edit_Record).setText(data!!.record)

            }else if(data?.type == "1"){//副页
                requireView().findViewById<TextView>(R.id.tv_face).text = "副页"
                requireView().findViewById<LinearLayout>(R.id.ll_back).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.ll_face).visibility = View.GONE

                //赋值
                requireView().findViewById<EditText>(R.id.edit_back_name).setText(data!!.name)
                // On this side the archive code goes into edit_back_number and the card code into
                // edit_back_code.
                requireView().findViewById<EditText>(R.id.edit_back_number).setText(data!!.archivesCode)
                requireView().findViewById<EditText>(R.id.edit_back_code).setText(data!!.cardCode)
                requireView().findViewById<EditText>(R.id.edit_back_record).setText(data!!.record)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Null until initData parses a non-empty argument; afterwards it holds the most recently
     * parsed bean.
     */
    var data : DriverRestBeanData?=null

}
