/*
 * Presenter for CarVinActivity that sends network requests and reports the results back to the
 * view. getVinData uploads an image file as multipart form data, along with a JSON reqData string
 * holding outside_no and a millisecond timestamp. It then routes the VinBean response to either an
 * error callback or a success callback. getModel runs only when a token is set: it requests models
 * for a product code and passes the returned list to ModelDownLoadHelper. Both methods register
 * their built call with the view through addNetCall.
 */
package com.garvorix.max_library.car_vin

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.bean.ModelBean
import com.garvorix.max_library.net.Api
import com.garvorix.max_library.util.HttpClientUtils
import com.garvorix.max_library.util.ModelDownLoadHelper
import java.io.File
import jmvp.utils.ToastUtilsShargoo

class PCarVinActivity : BaseActivityP<CarVinActivity>() {


    fun getVinData(image: String) {
        getV()?.showLoading()
        val data = JsonObject()
        data.addProperty("outside_no", GarvoRixMax.outside_no)
        data.addProperty("timestamp", System.currentTimeMillis())
        getV().addNetCall(HttpClientUtils().post(Api.API_BASE_URL_2 + "gauss/api/vin_code_ocr_sdk.json")
                //设置请求头
                .setHead("Content-Type", "multipart/form-data")
                .setHead("token", GarvoRixMax.token)
                //添加一个文件
                .addFile("image", File(image))
                //单个参数
                .addParameter("serviceName", "vin_code_ocr_sdk")
                .addParameter("platformNo", GarvoRixMax.platformNo)
                .addParameter("reqData", Gson().toJson(data))
                //请求状态回调
                .setCallBack(object : HttpClientUtils.OnRequestCallBack {
                    // Any transport error is shown as a fixed code "500" with a generic message,
                    // and the received error text is discarded.
                    override fun onError(error: String?) {
                        getV()?.stopLoading()
                        getV()?.onErrorData("500", "服务器异常...")

                    }

                    override fun onSuccess(json: String?) {
                        // Loading stops before parsing, so the indicator clears whichever branch
                        // follows.
                        getV()?.stopLoading()
                        val bean = Gson().fromJson(json, VinBean::class.java)
                        // The bean's success flag alone picks the branch, and the server's
                        // error_code and message are passed through unchanged.
                        if (!bean.success) {
                            getV()?.onErrorData(bean.error_code, bean.message)
                        } else {
                            // The data is serialized back to a JSON string, so the view receives
                            // text rather than the parsed object.
                            getV()?.succerData(Gson().toJson(bean.data))
                        }
                    }
                })
                .build())
    }

    /**
     * 分车型获取模型
     */
    fun getModel(modelId: String) {
        // With an empty or null token no request is made, and a toast is shown instead.
        if (!TextUtils.isEmpty(GarvoRixMax.token)) {
            getV()?.addNetCall(HttpClientUtils().post(Api.API_BASE_URL_2 + "gauss/sdk/getModel.json")
                    .setHead("token", GarvoRixMax.token)
                    .addParameter("productCode", modelId)
                    .setCallBack(object : HttpClientUtils.OnRequestCallBack {
                        override fun onError(error: String?) {
                            // Unlike getVinData, the raw error text is shown directly in a toast.
                            ToastUtilsShargoo.Toast(getV(), error)
                        }

                        override fun onSuccess(json: String?) {
                            val bean = Gson().fromJson(json, ModelBean::class.java)
                            // If parsing yields null, for example from an empty body, nothing is
                            // shown.
                            bean?.let {
                                if (it.success) {
                                    val list = it.data
                                    // Each path and code that the helper reports as done is
                                    // forwarded to the view's modelHaveDone.
                                    ModelDownLoadHelper(object : ModelDownLoadHelper.ModelStateListener {
                                        override fun modelIsDone(path: String?, code: String) {
                                            getV()?.modelHaveDone(path, code)
                                        }
                                    }, getV()).handlerModelVersion(list)
                                } else {
                                    ToastUtilsShargoo.Toast(getV(), it.message)
                                }
                            }
                        }
                    }).build())
        } else {
            ToastUtilsShargoo.Toast(getV(), "token不能为空")
        }
    }

}
