/*
 * Request callback that turns a successful response into a ModelBean and passes its data to a new
 * ModelDownLoadHelper for version handling. Errors are ignored.
 */
package com.garvorix.max_library.base

import com.google.gson.Gson
import com.garvorix.max_library.bean.ModelBean
import com.garvorix.max_library.util.HttpClientUtils
import com.garvorix.max_library.util.ModelDownLoadHelper

class GarvoRixMaxCompanionInitTokenClosure : HttpClientUtils.OnRequestCallBack {
    override fun onSuccess(json: String?) {
        var modelBean = Gson().fromJson(json,ModelBean::class.java)
        // Nothing is handled when parsing yields null or success is false.
        if (modelBean!=null &&modelBean.success){
            ModelDownLoadHelper().handlerModelVersion(modelBean.data)
        }
    }

    override fun onError(errorMsg: String?) {

    }

}
