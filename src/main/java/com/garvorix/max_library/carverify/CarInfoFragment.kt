/*
 * Shows a car record in a form. initData reads a JSON string from the fragment arguments, takes
 * its "res" object, converts it to Res with Gson, and passes it to queryResultSuccess.
 * queryResultSuccess fills the fixed EditTexts one per Res property. addDataItemView uses
 * reflection to build three rows for each non-empty jdcsyrOrSfzmmcOrHm field. Both fill methods
 * call requireView(), so they must run only while the fragment's view exists.
 */
package com.garvorix.max_library.carverify

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseFragment
import java.lang.reflect.Field
import org.json.JSONObject

class CarInfoFragment:BaseFragment<PCarInfoFragment>() {
    val TAG: String? = "CarInfoFragment"
    var resultDataJson:String?=null
    override fun getLayoutId(): Int {
        return R.layout.fragment_carinfo
    }

    /**
     * Supplies BaseFragment with a new PCarInfoFragment each time it is asked.
     */
    override fun newP() = PCarInfoFragment()

    override fun initData(savedInstanceState: Bundle?) {

        // Null when there are no arguments or no "data" key; the check below then skips all
        // filling.
        resultDataJson = arguments?.getString("data")

        if(!resultDataJson.isNullOrEmpty()){
            // The string must be valid JSON here, since nothing catches a JSONException from this
            // constructor.
            val json = JSONObject(resultDataJson)
            val resJsonObj = json.optJSONObject("res")
            val resJson = resJsonObj.toString()
            // Re-serialising the "res" object and letting Gson map it by property name fills only
            // the Res properties whose names match JSON keys.
            val res = Gson().fromJson(resJson, Res::class.java)
            queryResultSuccess(res)
        }

    }

    fun queryResultSuccess(bean: Res?) {


        // A null bean is allowed: every `?.` below yields null, and setText(null) leaves the field
        // empty.
        var bannerBean = bean

        requireView().findViewById<TextView>(R.id.tv_ymbq).text = "信息栏"
        // The dynamic rows are rebuilt before the fixed fields are filled.
        addDataItemView(bean)
        requireView().findViewById<EditText>(R.id.et_jdcdjzsbh).setText(bannerBean?.jdcdjzsbh)
        requireView().findViewById<EditText>(R.id.edit_djjg).setText(bannerBean?.djjg0)
        requireView().findViewById<EditText>(R.id.edit_cllx).setText(bannerBean?.cllx)
        requireView().findViewById<EditText>(R.id.edit_clpp).setText(bannerBean?.clpp)
        requireView().findViewById<EditText>(R.id.edit_clxh).setText(bannerBean?.clxh)
        requireView().findViewById<EditText>(R.id.edit_csys).setText(bannerBean?.csys)
        requireView().findViewById<EditText>(R.id.edit_cjh).setText(bannerBean?.cjsbdhOrCjh)
        requireView().findViewById<EditText>(R.id.edit_gc_or_jk).setText(bannerBean?.gcOrJk)
        requireView().findViewById<EditText>(R.id.edit_fdjh).setText(bannerBean?.fdjh)
        requireView().findViewById<EditText>(R.id.edit_xh).setText(bannerBean?.fdjxh)
        requireView().findViewById<EditText>(R.id.edit_rlzl).setText(bannerBean?.rlzl)
        requireView().findViewById<EditText>(R.id.edit_pl_gl0).setText(bannerBean?.plOrGl0)
        requireView().findViewById<EditText>(R.id.edit_pl_gl1).setText(bannerBean?.plOrGl1)
        requireView().findViewById<EditText>(R.id.edit_zzcmc).setText(bannerBean?.zzcmc)
        requireView().findViewById<EditText>(R.id.edit_zxfs).setText(bannerBean?.zxfs)
        requireView().findViewById<EditText>(R.id.edit_lj0).setText(bannerBean?.lj0)
        requireView().findViewById<EditText>(R.id.edit_lj1).setText(bannerBean?.lj1)
        requireView().findViewById<EditText>(R.id.edit_lts).setText(bannerBean?.lts)
        requireView().findViewById<EditText>(R.id.edit_ltgg).setText(bannerBean?.ltgg)
        requireView().findViewById<EditText>(R.id.edit_thps).setText(bannerBean?.gbthps)
        requireView().findViewById<EditText>(R.id.edit_zj).setText(bannerBean?.zj)
        requireView().findViewById<EditText>(R.id.edit_zs).setText(bannerBean?.zs)
        requireView().findViewById<EditText>(R.id.edit_wkcc0).setText(bannerBean?.wkcc0)
        requireView().findViewById<EditText>(R.id.edit_wkcc1).setText(bannerBean?.wkcc1)
        requireView().findViewById<EditText>(R.id.edit_wkcc2).setText(bannerBean?.wkcc2)
        requireView().findViewById<EditText>(R.id.edit_nbcc0).setText(bannerBean?.cxnbcc0)
        requireView().findViewById<EditText>(R.id.edit_nbcc1).setText(bannerBean?.cxnbcc1)
        requireView().findViewById<EditText>(R.id.edit_nbcc2).setText(bannerBean?.cxnbcc2)
        requireView().findViewById<EditText>(R.id.edit_zzl).setText(bannerBean?.zzl)
        requireView().findViewById<EditText>(R.id.edit_hdzzl).setText(bannerBean?.hdzzl)
        requireView().findViewById<EditText>(R.id.edit_hdzk).setText(bannerBean?.hdzk)
        requireView().findViewById<EditText>(R.id.edit_zqyzzl).setText(bannerBean?.zqyzzl)
        requireView().findViewById<EditText>(R.id.edit_jsszk).setText(bannerBean?.jsszk)
        requireView().findViewById<EditText>(R.id.edit_syxz).setText(bannerBean?.syxz)
        requireView().findViewById<EditText>(R.id.edit_hdfs).setText(bannerBean?.clhdfs)
        requireView().findViewById<EditText>(R.id.edit_ccrq).setText(bannerBean?.clccrq)
        requireView().findViewById<EditText>(R.id.edit_fzrq).setText(bannerBean?.fzrq)

    }

    /**
     * Rows are added in the order getDeclaredFields returns them, and the JVM does not promise any
     * particular order.
     */
    private fun addDataItemView(res: Res?) {
        if(res == null){
            return
        }
        val idCardLayout = requireView().findViewById<LinearLayout>(R.id.ll_idCard)
        // Clearing first means a second call replaces the rows instead of appending duplicates.
        idCardLayout.removeAllViews()
        val clazz = res.javaClass
        val fields: Array<Field> = clazz.getDeclaredFields()
        // An exception in one field is caught at the bottom of the loop, so the loop goes on to
        // the next field.
        for (fieldIndex in fields.indices) {
            try {
                val field = fields[fieldIndex]
                field.setAccessible(true)
                val fieldName = field.getName()
                if(fieldName.isEmpty()){
                    continue
                }
                // Matches every numbered variant of this field, such as jdcsyrOrSfzmmcOrHm0 and
                // jdcsyrOrSfzmmcOrHm1.
                if(fieldName.contains("jdcsyrOrSfzmmcOrHm")){
                    val name = field[res]
                    if(name is String && name.isNotEmpty()){
                        val viewItem1 = LayoutInflater.from(activity)
                            .inflate(R.layout.layout_dengji_content_fragment_item, null, false)
                        // the last character of the field name is the entry index
                        val index = fieldName.substring(fieldName.length -1,fieldName.length)
                        // Only one trailing character is used. For jdcsyrOrSfzmmcOrHm2, index is
                        // "2", the label ends in 3, and the rows below read djrq2 and jdcdjbh2. A
                        // non-digit last character throws NumberFormatException, which the outer
                        // catch reports, and all three rows for that field are skipped.
                        viewItem1.findViewById<TextView>(R.id.tv1).text = "身份证明" + (index.toInt() + 1)
                        viewItem1.findViewById<EditText>(R.id.et1).setText(name)
                        // The tag records which Res field this row came from.
                        viewItem1.findViewById<EditText>(R.id.et1).setTag("jdcsyrOrSfzmmcOrHm"+index)
                        idCardLayout.addView(viewItem1)

                        val viewItemDjrq = LayoutInflater.from(activity)
                            .inflate(R.layout.layout_dengji_content_fragment_item, null, false)
                        var djrqFiled: Field? = null
                        try {
                            // If Res has no matching djrq field, NoSuchFieldException leads to
                            // null, and the row is still added with empty text.
                            djrqFiled = clazz.getDeclaredField("djrq" + index.toInt())
                            try {
                                djrqFiled.setAccessible(true)
                            } catch (e: Exception) {
                            }
                        } catch (e: java.lang.Exception) {
                            djrqFiled = null
                        }
                        val djrqName = djrqFiled?.get(res)
                        viewItemDjrq.findViewById<TextView>(R.id.tv1).text = "登记日期" + (index.toInt() + 1)
                        // Non-String values are shown through toString().
                        viewItemDjrq.findViewById<EditText>(R.id.et1).setText((djrqName ?: "").toString())
                        viewItemDjrq.findViewById<EditText>(R.id.et1).setTag("djrq"+index)
                        idCardLayout.addView(viewItemDjrq)

                        val viewItemDjbh = LayoutInflater.from(activity)
                            .inflate(R.layout.layout_dengji_content_fragment_item, null, false)
                        var djbhFiled: Field? = null
                        try {
                            // This follows the same lookup as djrq: a missing jdcdjbh field gives
                            // an empty registration-number row, not an error.
                            djbhFiled = clazz.getDeclaredField("jdcdjbh" + index.toInt())
                            try {
                                djbhFiled.setAccessible(true)
                            } catch (e: Exception) {
                            }
                        } catch (e: java.lang.Exception) {
                            djbhFiled = null
                        }
                        val djbhName = djbhFiled?.get(res)
                        viewItemDjbh.findViewById<TextView>(R.id.tv1).text = "登记编号" + (index.toInt() + 1)
                        viewItemDjbh.findViewById<EditText>(R.id.et1).setText((djbhName ?: "").toString())
                        viewItemDjbh.findViewById<EditText>(R.id.et1).setTag("jdcdjbh"+index)
                        idCardLayout.addView(viewItemDjbh)
                    }
                }
            } catch (e: java.lang.Exception) {
                // Only logs the exception; rows added before the failure for that field stay in
                // the layout.
                e.printStackTrace()
            }
        }


    }


    override fun onDestroyView() {
        super.onDestroyView()
    }
}
