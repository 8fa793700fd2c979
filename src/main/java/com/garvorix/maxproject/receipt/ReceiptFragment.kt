/*
 * Shows a receipt-check result passed as a JSON string in the fragment arguments under "data".
 * initData parses it once, fills the header and the check-state field, then hands the root object
 * to addInvoiceOcrView. That method walks the JSON recursively, using isArrayOrObject to decide
 * how each value is handled, and appends label/value rows to the ll_content container. Rows are
 * added through requireView, so this must run after the fragment's view exists.
 */
package com.garvorix.maxproject.receipt

import app.mvp.present.receipt.ReceiptPresenter
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.garvorix.max_library.base.BaseFragment
import com.garvorix.maxproject.R
import org.json.JSONException
import org.json.JSONObject

class ReceiptFragment : BaseFragment<ReceiptPresenter>() {
    var jsonData: String? = ""
    override fun getLayoutId(): Int {
        return R.layout.fragment_receipt
    }

    override fun newP(): ReceiptPresenter {
        return ReceiptPresenter()
    }

    override fun initData(savedInstanceState: Bundle?) {
        jsonData = arguments?.getString("data", "").toString()
        if (!jsonData.isNullOrEmpty()){
           // The same parsed object feeds both the state field below and the recursive row walk.
           val jsonObject = JSONObject(jsonData)
            requireView().findViewById<TextView>(R.id.tv1).text = "发票真伪核验结果"
            requireView().findViewById<EditText>(R.id.et1)
                .setText(jsonObject.optString("chaeck_receipt_state"))
            addInvoiceOcrView(jsonObject)
        }
    }

    private fun addInvoiceOcrView(jsonObject: JSONObject) {
        val keys: Iterator<String> = jsonObject.keys()
        while (keys.hasNext()) {
            val next = keys.next()
            when (isArrayOrObject(next, jsonObject)) {
                1 -> {
                    // A nested object gets no row of its own; its keys are added in the same flat
                    // list as its parent's keys.
                    addInvoiceOcrView(jsonObject.optJSONObject(next))
                }
                2 -> {
                    val optJSONArray = jsonObject.optJSONArray(next)
                    val length = optJSONArray.length()
                    // Each element is first tried as an object. getJSONObject throws for any other
                    // element type, so the catch shows the whole array as one row under its key.
                    // For example, "tags": ["a","b"] yields one row labelled tags with the text
                    // ["a","b"].
                    for (i in 0 until length) {
                        try {
                            addInvoiceOcrView(optJSONArray.getJSONObject(i))
                        } catch (e: JSONException) {
                            val itemView =
                                LayoutInflater.from(context).inflate(R.layout.item_view, null, false)
                            val tv = itemView.findViewById<TextView>(R.id.tv1)
                            tv.text = next
                            val et = itemView.findViewById<EditText>(R.id.et1)
                            et.setText(optJSONArray.toString())
                            requireView().findViewById<LinearLayout>(R.id.ll_content)
                                .addView(itemView)
                            // Stops after the first non-object element so the array is shown only
                            // once. Rows already added for earlier object elements stay in place.
                            break
                        }
                    }
                }
                // These two keys get no row. The check state is already shown in the top field.
                3 ->
                    if (TextUtils.equals("imgPath", next) || TextUtils.equals(
                            "chaeck_receipt_state",
                            next
                        )
                    ) {

                    } else {
                        val itemView =
                            LayoutInflater.from(context).inflate(R.layout.item_line_view, null, false)
                        val tv = itemView.findViewById<TextView>(R.id.tv1)
                        tv.text = next
                        val et = itemView.findViewById<EditText>(R.id.et1)
                        // optString renders numbers and booleans as text, for example 12.5 becomes
                        // "12.5".
                        et.setText(jsonObject.optString(next))
                        requireView().findViewById<LinearLayout>(R.id.ll_content).addView(itemView)
                    }
            }
        }
    }

    // 1: value is an object, 2: value is an array, 3: anything else
    private fun isArrayOrObject(key: String, jsonObject: JSONObject): Int {
        // Starts as 3 and changes only if a lookup succeeds. getJSONObject throws when the key's
        // value is not an object, which leads to the array attempt. If that also throws, the
        // result stays 3, so a value like 12 gives 3.
        var type = 3
        try {
            val valueObject = jsonObject.getJSONObject(key)
            if (valueObject != null) {
                type = 1
            }
        } catch (e: JSONException) {
            try {
                val jsonArray = jsonObject.getJSONArray(key)
                if (jsonArray != null) {
                    type = 2
                }
            } catch (e2: JSONException) {
            }
        }
        return type
    }
}
