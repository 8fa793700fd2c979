/*
 * Lists the fields of a "res" JSON object passed in the "data" argument. Keys are sorted, and each
 * non-empty value becomes a numbered row in ll_content, except the certificate-number key, which
 * fills its own field; empty input shows tv_empty.
 */
package com.garvorix.max_library.carverify

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseFragment
import org.json.JSONObject

class CarDengjiContentFragment : BaseFragment<PCarDengjiContentFragment>() {

    /**
     * Raw argument JSON; it is an empty string when the argument is absent.
     */
    private var resultDataJson = ""

    override fun getLayoutId(): Int {
        return R.layout.fragment_car_dengji_content
    }

    override fun initData(savedInstanceState: Bundle?) {
        resultDataJson = getArguments()?.getString("data") ?: ""
        // An empty argument, or a "res" that is not a JSON object, shows the empty-state text;
        // JSONObject throws on text that is not valid JSON.
        if(0!= resultDataJson.length){
            val jsonObject=JSONObject(resultDataJson)
            val res=jsonObject.optJSONObject("res")

            if (null != res) {
                queryResultSuccess(res)
            }else {
                requireView().findViewById<TextView>(R.id.tv_empty).visibility = View.VISIBLE

            }
        }else{
            requireView().findViewById<TextView>(R.id.tv_empty).visibility = View.VISIBLE

        }

    }

    override fun newP(): PCarDengjiContentFragment {
        return PCarDengjiContentFragment()
    }


    fun queryResultSuccess(resultJson: JSONObject) {
        requireView().findViewById<TextView>(R.id.tv_ymbq).text = "登记栏"
        // Rows are cleared first, so repeated calls do not stack duplicates.
        requireView().findViewById<LinearLayout>(R.id.ll_content).removeAllViews()

        val mKeys=ArrayList<String>()
        for (key in resultJson.keys()) {
            mKeys.add(key)
        }
        // Keys are put in plain string order, so the row order does not depend on the JSON
        // object's iteration order.
        mKeys.sortWith { object1, object2 -> object1.compareTo(object2) }
        addDataItemView(resultJson, mKeys)
    }

    private fun addDataItemView(
        res: JSONObject?,
        mKeys: ArrayList<String>?
    ) {
        if (res != null && mKeys!= null && mKeys.isNotEmpty()) {
            // djlIndex stays -1 until the certificate-number key is met; after that, later rows
            // use i instead of i+1, so the numbering skips that key: for keys [k0, cert, k2], k0
            // is labeled 1 and k2 is labeled 2.
            var djlIndex = -1
            for (i in mKeys.indices) {
                val key = mKeys[i]
                if (TextUtils.equals("机动车登记证书编号",key)){
                    requireView().findViewById<EditText>(R.id.et_jdcdjzsbh).setText(res.optString(key))
                    djlIndex = i
                    requireView().findViewById<LinearLayout>(R.id.ll_jdcdjbh).visibility = View.VISIBLE
                    continue
                }
                val value = res.optString(key)
                // Empty values get no row but still use up a number, so the labels can have gaps.
                if (TextUtils.isEmpty(value)) {
                    continue
                }

                val view: View = LayoutInflater.from(requireActivity()).inflate(
                    R.layout.layout_dengji_content_fragment_item,
                    null,
                    false
                )
                val tv1 = view.findViewById<TextView>(R.id.tv1)
                tv1.text = "登记栏${if (djlIndex < 0) i+1 else i}"
                view.findViewById<EditText>(R.id.et1).setText(value)
                requireView().findViewById<LinearLayout>(R.id.ll_content).addView(view)
            }
        } else {
            requireView().findViewById<TextView>(R.id.tv_empty).visibility = View.VISIBLE

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
