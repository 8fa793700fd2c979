/*
 * Presenter for CarPlateActivity that makes two token-authenticated HTTP calls through
 * HttpClientUtils and reports results back to the view. getModel fetches model metadata for a
 * product code and passes it to ModelDownLoadHelper, which calls modelHaveDone on the view once
 * the model is ready. getPlateData uploads an image file for plate OCR and answers with either
 * succerData or onErrorData. Each built call is handed to the view through addNetCall, and
 * identifiers are read from GarvoRixMax.
 */
package com.garvorix.max_library.car_plate

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.bean.ModelBean
import com.garvorix.max_library.net.Api
import com.garvorix.max_library.util.HttpClientUtils
import com.garvorix.max_library.util.ModelDownLoadHelper
import jmvp.utils.ToastUtilsShargoo
import java.io.File

class PCarpPlateActivity : BaseActivityP<CarPlateActivity>() {

    fun getModel(modelId: String) {
        // With an empty or null token no request is built; the user only sees a toast.
        if (!TextUtils.isEmpty(GarvoRixMax.token)) {
            val build = HttpClientUtils().post(Api.API_BASE_URL_2 + "gauss/sdk/getModel.json")
                .setHead("token", GarvoRixMax.token)
                .addParameter("productCode", modelId)
                .setCallBack(object : HttpClientUtils.OnRequestCallBack {
                    override fun onError(error: String?) {
                        ToastUtilsShargoo.Toast(v, error)
                    }

                    override fun onSuccess(result: String?) {
                        val modelBean = Gson().fromJson(result, ModelBean::class.java)
                        // A null bean is ignored without feedback; a bean with success false
                        // toasts the server message instead of downloading.
                        if (modelBean != null) {
                            if (modelBean.success) {
                                //下载模型
                                val dataBean = modelBean.data
                                ModelDownLoadHelper(object : ModelDownLoadHelper.ModelStateListener {
                                    // Forwards the downloaded model path and model name to the
                                    // view.
                                    override fun modelIsDone(modelPath: String?, model: String) {
                                        v?.modelHaveDone(modelPath, model)
                                    }
                                }, v).handlerModelVersion(dataBean)
                            } else ToastUtilsShargoo.Toast(v, modelBean.message)
                        }
                    }
                }).build()
            v?.addNetCall(build)
        } else {
            ToastUtilsShargoo.Toast(v, "token不能为空")
        }
    }

    fun getPlateData(image: String) {
        // showLoading is paired with stopLoading in both callbacks, so the indicator ends on
        // success and on failure.
        v?.showLoading()
        val paramsObj = JsonObject()
        // reqData is this object as a JSON string, holding outside_no and the current time in
        // milliseconds, sent as a form parameter beside the image file.
        paramsObj.addProperty("outside_no", GarvoRixMax.outside_no)
        paramsObj.addProperty("timestamp", System.currentTimeMillis())
        val build = HttpClientUtils().post(Api.API_BASE_URL_2 + "gauss/api/license_plate_ocr_sdk.json")
            .setHead("Content-Type", "multipart/form-data")
            .setHead("token", GarvoRixMax.token)
            .addFile("image", File(image))
            .addParameter("serviceName", "license_plate_ocr_sdk")
            .addParameter("platformNo", GarvoRixMax.platformNo)
            .addParameter("reqData", Gson().toJson(paramsObj))
            .setCallBack(object : HttpClientUtils.OnRequestCallBack {
                override fun onError(error: String?) {
                    v?.stopLoading()
                    // Every transport error reaches the view as code "500" with a fixed message;
                    // the actual error text is dropped.
                    v?.onErrorData("500", "服务器异常...")
                }

                override fun onSuccess(result: String?) {
                    v?.stopLoading()
                    val plateBean = Gson().fromJson(result, PlateBean::class.java)
                    if (!plateBean.success) {
                        v?.onErrorData(plateBean.error_code, plateBean.message)
                    } else {
                        // The data part is serialised back to a JSON string before it reaches the
                        // view.
                        v?.succerData(Gson().toJson(plateBean.data))
                    }
                }
            }).build()
        v.addNetCall(build)

    }

}
