/*
 * Turns a model-data HTTP response into UI actions: errors and unsuccessful results become toasts,
 * while successful data goes to a ModelDownLoadHelper whose callback re-runs the activity's
 * initResources on the UI thread.
 */
package com.garvorix.max_library.receipt_bx

import com.google.gson.Gson
import com.garvorix.max_library.bean.ModelBean
import com.garvorix.max_library.util.HttpClientUtils
import com.garvorix.max_library.util.ModelDownLoadHelper
import jmvp.utils.ToastUtilsShargoo

class ModelBuild22Callback(private val activity: PReceiptSacnBXActivity) : HttpClientUtils.OnRequestCallBack {
    override fun onError(errorMsg: String?) {
        ToastUtilsShargoo.Toast(activity.v, errorMsg)
    }

    override fun onSuccess(json: String?) {
        val bean = Gson().fromJson(json, ModelBean::class.java)

        // Gson returns null for a null or empty body, so that case ends silently without a toast.
        if (bean != null) {
            if (bean.success) {
                val data = bean.data

                val helper = ModelDownLoadHelper(
                    {
                        activity.runOnUiThread {
                            activity.initResources()
                        }
                    }, activity.v)
                helper.handlerModelVersion(data)

            } else {
                ToastUtilsShargoo.Toast(activity.v, bean.message)
            }
        }
    }
}
