/*
 * Presenter that sends the contact form fields as parameters of a POST to set/sendMsg.json. When
 * the response JSON has success set to true, it calls the view's postSuccess. A null parse or a
 * false success shows a failure toast, and a network error shows its error text as a toast.
 */
package com.garvorix.max_library.businessconnect

import com.google.gson.Gson
import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.net.Api
import com.garvorix.max_library.util.HttpClientUtils
import jmvp.utils.ToastUtilsShargoo

class PBusinessConnect: BaseActivityP<BusinessConnectActivity>() {

    fun postMsg(
        name:String,
        phoneNumber:String,
        companyName:String,
        email:String,
        job:String,
        description:String){
        val postRequest = HttpClientUtils().post(Api.API_BASE_URL + "set/sendMsg.json")
            .addParameter("name",name)
            .addParameter("phoneNumber", phoneNumber)
            .addParameter("companyName", companyName)
            .addParameter("email",email)
            .addParameter("job",job)
            .addParameter("description",description)
            .setCallBack(object: HttpClientUtils.OnRequestCallBack{
                override fun onError(errorMsg: String?) {
                    ToastUtilsShargoo.Toast(v, errorMsg)
                }

                override fun onSuccess(json: String?) {
                    val postMsg = Gson().fromJson(json,PostMsg::class.java)
                    // Gson returns null for a null or empty body, which this check sends to the
                    // failure toast.
                    if (postMsg!=null&&postMsg.success){
                        v?.postSuccess()
                    } else {
                        ToastUtilsShargoo.Toast(v, "提交失败")
                    }
                }

            })
        postRequest.build()
    }

}
