/*
 * Uploads a bank slip image, given as a content Uri, to the bank_slips_ocr endpoint and hands the
 * parsed result back through v. getData shows loading and builds a multipart POST with the image,
 * the token and platformNo from GarvoRixMax, and a JSON reqData. It then registers the built call
 * with addNetCall. The reply is decoded into BankReciptBean and checked twice: first success, then
 * data.flag. Only when both pass does data.res reach succerData.
 */
package com.garvorix.max_library.bank_receipt

import android.net.Uri
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.net.Api
import com.garvorix.max_library.util.HttpClientUtils

class PBankReciptDisplayActivity : BaseActivityP<BankReciptDisplayActivity>() {
    fun getData(image: Uri) {
        v?.showLoading()
        val url = Api.API_BASE_URL_2 + "gauss/api/bank_slips_ocr.json"
        // reqData is a JSON object holding outside_no and the current time in epoch milliseconds,
        // sent as one string form field.
        val jo = JsonObject().apply {
            addProperty("outside_no", GarvoRixMax.outside_no)
            addProperty("timestamp", System.currentTimeMillis())
        }
        val call =
            HttpClientUtils().post(url)
                .setHead("Content-Type", "multipart/form-data")
                .setHead("token", GarvoRixMax.gaussToken)
                .addFile("image", image)
                .addParameter("serviceName", "bank_slips_ocr")
                .addParameter("platformNo", GarvoRixMax.platformNo)
                .addParameter("reqData", Gson().toJson(jo))
                .setCallBack(object : HttpClientUtils.OnRequestCallBack {
                    override fun onSuccess(response: String) {
                        v?.stopLoading()
                        val bean = Gson().fromJson(response, BankReciptBean::class.java)
                        // A false success reports the top-level error_code and message; if success
                        // is true but data.flag is false, data's own code and msg are reported
                        // instead.
                        if (!bean.success) {
                            v?.onErrorData(bean.error_code, bean.message)
                        } else {
                            if (!bean.data.flag) {
                                v?.onErrorData(bean.data.code, bean.data.msg)
                            } else {
                                v?.succerData(bean.data.res)
                            }
                        }
                    }

                    override fun onError(error: String) {
                        // On transport failure, loading stops and the fixed code "500" with a
                        // fixed message is reported; the incoming error text is not passed on.
                        v?.stopLoading()
                        v?.onErrorData("500", "服务器出错...")
                    }
                })
                .build()
        v!!.addNetCall(call)
    }
}
