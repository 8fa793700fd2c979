/*
 * Parses the JSON string under the "data" argument into a DrivingRestBeanData, stores it in the
 * public data field, and fills the layout from it. Substrings of the bean's config_str pick the
 * section: "face" fills the ll_face fields, "back" fills the ll_back fields, and two further
 * markers only change the tv_face label. Only the matched section is made visible; the other keeps
 * the visibility the layout gives it. As initData calls requireView(), the fragment's view must
 * already exist.
 */
package com.garvorix.maxproject.car_driving

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.garvorix.max_library.base.BaseFragment
import com.garvorix.max_library.bean.DrivingRestBeanData
import com.garvorix.maxproject.R

class DrivingFrontFragment : BaseFragment<DrivingFrontPresenter>() {
    override fun newP(): DrivingFrontPresenter = DrivingFrontPresenter()

    // layout resource id
    override fun getLayoutId(): Int =  R.layout.fragment_driving_front

    override fun initData(savedInstanceState: Bundle?) {

        val stringData = arguments?.getString("data","")
        if(!stringData.isNullOrEmpty()){
            data = Gson().fromJson<DrivingRestBeanData>(stringData, DrivingRestBeanData::class.java)
            // A null bean or a null config_str both become "", which contains none of the markers,
            // so nothing on screen changes.
            val configStr = data?.config_str ?:""
            // The checks are substring tests run in order, so a config_str holding both markers,
            // e.g. "face_back", takes only this first branch.
            if(configStr.contains("face")){//正页
                requireView().findViewById<TextView>(R.id.tv_face).text = "正页"
                requireView().findViewById<LinearLayout>(R.id.ll_face).visibility = View.VISIBLE

                //赋值
                requireView().findViewById<EditText>(R.id.edit_syr).setText(data!!.owner)
                // Safe calls pass null for a missing field, and TextView.setText treats null as
                // empty text, so that box is shown empty.
                requireView().findViewById<EditText>(R.id.edit_hphm).setText(data?.plate_num)
                requireView().findViewById<EditText>(R.id.edit_cllx).setText(data?.vehicle_type)
                requireView().findViewById<EditText>(R.id.edit_zz).setText(data?.addr)
                requireView().findViewById<EditText>(R.id.edit_syxz).setText(data?.use_character)
                requireView().findViewById<EditText>(R.id.edit_ppxh).setText(data?.model)
                requireView().findViewById<EditText>(R.id.edit_clsbdh).setText(data?.vin)
                requireView().findViewById<EditText>(R.id.edit_fdjhm).setText(data?.engine_num)
                requireView().findViewById<EditText>(R.id.edit_zcrq).setText(data?.register_date)
                requireView().findViewById<EditText>(R.id.edit_fzrq).setText(data?.issue_date)
            }else if(configStr.contains("back")){//副页
                requireView().findViewById<TextView>(R.id.tv_face).text = "副页"
                // Only ll_back is made visible; ll_face is not hidden here, just as the face
                // branch leaves ll_back alone.
                requireView().findViewById<LinearLayout>(R.id.ll_back).visibility = View.VISIBLE

                //赋值
                requireView().findViewById<EditText>(R.id.edit_appproved_passenger_capacity).setText(data?.appproved_passenger_capacity)
                requireView().findViewById<EditText>(R.id.edit_approved_load).setText(data?.approved_load)
                requireView().findViewById<EditText>(R.id.edit_file_no).setText(data?.file_no)
                requireView().findViewById<EditText>(R.id.edit_gross_mass).setText(data?.gross_mass)
                requireView().findViewById<EditText>(R.id.edit_inspection_record).setText(data?.inspection_record)
                requireView().findViewById<EditText>(R.id.edit_overall_dimension).setText(data?.overall_dimension)
                requireView().findViewById<EditText>(R.id.edit_traction_mass).setText(data?.traction_mass)
                requireView().findViewById<EditText>(R.id.edit_unladen_mass).setText(data?.unladen_mass)
                // The plate number appears in both sections, taken from the same plate_num field.
                requireView().findViewById<EditText>(R.id.edit_plate_num).setText(data?.plate_num)

            }else if(configStr.contains("车子")){
                requireView().findViewById<TextView>(R.id.tv_face).text = "车辆页"
            }else if(configStr.contains("白面")){
                requireView().findViewById<TextView>(R.id.tv_face).text = "白面页"
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Null until initData parses a non-empty argument, then the most recently parsed bean.
     */
    var data : DrivingRestBeanData?=null

}
