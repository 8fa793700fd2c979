/*
 * Presenter for IdVerifyWebActivity that posts the verification fields as one JSON object to the
 * identity_verify endpoint. It reports the outcome back to the attached view v.
 */
package com.garvorix.max_library.idverifyFromh5

import com.google.gson.Gson
import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.net.Api
import com.garvorix.max_library.util.HttpClientUtils
import jmvp.utils.ToastUtilsShargoo

class PIdVerifyWeb : BaseActivityP<IdVerifyWebActivity>() {

    fun getParam_url(name: String, idCard: String, backUrl: String, time: String, sign: String,global:String, action: String) {
        val gson = Gson()
        // All seven values go in as strings under fixed keys, and the JSON request body is built
        // from this map.
        val map = hashMapOf<String, String>()
        map["name"] = name
        map["idCard"] = idCard
        map["backUrl"] = backUrl
        map["time"] = time
        map["sign"] = sign
        map["global"] = global
        map["action"] = action
        HttpClientUtils().post(Api.getAPI_BASE_URL() + "set/identity_verify")
            .setHead("Content-type", "application/json;charset=UTF-8")
            .addRawData(gson.toJson(map))
            .setCallBack(object : HttpClientUtils.OnRequestCallBack {
                override fun onSuccess(datas: String?) {
                    val bean: ParamUrlBean? =
                        Gson().fromJson(datas, ParamUrlBean::class.java)
                    // A null parse result shows nothing. Otherwise success passes data to the
                    // view, and failure toasts the server's msg.
                    if (bean != null) {
                        if (bean.success)
                            v?.getParamUrlSuccess(bean.data)
                        else
                            ToastUtilsShargoo.Toast(v, bean.msg)
                    }
                }

                // Request errors toast the message passed to this callback.
                override fun onError(msg: String?) {
                    ToastUtilsShargoo.Toast(v, msg)
                }
            })
            .build()
    }


}
