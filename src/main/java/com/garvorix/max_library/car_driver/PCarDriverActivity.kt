/*
 * Presenter that sends view requests to the backend and reports results to the CarDriverActivity
 * from getV(). getDriverCar uploads a photo for driving-licence recognition, adds the local path
 * and type to the returned data, and hands it to onSuccerData as JSON. getModel fetches model data
 * with the token and gives it to ModelDownLoadHelper. successNumber counts finished models across
 * all getModel calls, and this class never resets it.
 */
package com.garvorix.max_library.car_driver

import android.text.TextUtils
import com.google.gson.Gson
import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.bean.DriverRestBean
import com.garvorix.max_library.bean.ModelBean
import com.garvorix.max_library.idcard.IdcardReqDataBean
import com.garvorix.max_library.net.Api
import com.garvorix.max_library.util.HttpClientUtils
import com.garvorix.max_library.util.ModelDownLoadHelper
import java.io.File
import jmvp.utils.ToastUtilsShargoo

class PCarDriverActivity : BaseActivityP<CarDriverActivity>() {
    //实现目前的 P 层方法

    fun getDriverCar(filePath: String, image: String, type: String) {
        // onSuccess stops this indicator, while onError only forwards the message to onErrorMsg.
        getV()?.showLoading()
        // Builds the reqData payload from outside_no and the current time in milliseconds, which
        // Gson serialises below.
        val jsonBean = IdcardReqDataBean(GarvoRixMax.outside_no,System.currentTimeMillis().toString(),
                "")
        // Sends the file at filePath as the "image" part, with gaussToken in the header and type
        // passed on unchanged.
        HttpClientUtils().post(Api.API_BASE_URL_2 + "gauss/api/drivinglicence_ocr.json")
                .setHead("Content-Type", "multipart/form-data")
                .setHead("token", GarvoRixMax.gaussToken)
                .addFile(
                        "image", File(filePath))
                .addParameter("reqData", Gson().toJson(jsonBean))
                .addParameter("serviceName", "drivinglicence_ocr")
                .addParameter("platformNo", GarvoRixMax.platformNo)
                .addParameter("type", type)
                .setCallBack(object : HttpClientUtils.OnRequestCallBack {
                    override fun onError(errorMsg: String) {
                        getV()?.onErrorMsg(errorMsg)
                    }

                    override fun onSuccess(json: String) {
                        getV()?.stopLoading()
                        val restbean = Gson().fromJson<DriverRestBean>(json, DriverRestBean::class.java)
                        if (restbean.success) {
                            val data = restbean.data
                            // Adds the local path and requested type to the response data, so the
                            // view gets them in the same JSON string as the recognised fields.
                            data.imgPath = filePath
                            data.type = type
                            getV()?.onSuccerData(Gson().toJson(data))
                        } else {
                            // A reply with success false goes through the same onErrorMsg path as
                            // request errors.
                            getV()?.onErrorMsg(restbean.message)
                        }
                    }
                })
                .build()
    }

    /**
     * The view is notified once the count reaches two, and again on each later completion, since
     * it keeps rising.
     */
    var successNumber = 0  //记录下载 sdk
    fun getModel(modelId: String) {
        // Without a token no request is sent, and only a toast is shown.
        if (!TextUtils.isEmpty(GarvoRixMax.token)) {
            val httpClientUtils = HttpClientUtils()
            httpClientUtils.post(Api.API_BASE_URL_2 + "gauss/sdk/getModel.json")
                    .setHead("token", GarvoRixMax.token)
                    .addParameter("productCode", modelId)
                    .setCallBack(object :HttpClientUtils.OnRequestCallBack{
                        override fun onError(errorMsg: String?) {
                            ToastUtilsShargoo.Toast(getV(), errorMsg)
                        }

                        override fun onSuccess(json: String?) {
                            // Gson returns null for a null or empty body, so the null check below
                            // skips both outcomes without any message.
                            val modelBean = Gson().fromJson(json, ModelBean::class.java)
                            if (modelBean != null) {
                                if (modelBean.success) {
                                    val dataBean = modelBean.data
                                    // Each modelIsDone callback from the helper raises the shared
                                    // counter.
                                    ModelDownLoadHelper(object : ModelDownLoadHelper.ModelStateListener {
                                        override fun modelIsDone(path: String?, code: String) {
                                            // For example, the first completion leaves
                                            // successNumber at 1 with no callback, and the second
                                            // makes it 2 and calls modelHaveDone.
                                            successNumber++
                                            if (successNumber >= 2) {
                                                getV()?.modelHaveDone()
                                            }
                                        }
                                    }, getV()).handlerModelVersion(dataBean)
                                } else {
                                    ToastUtilsShargoo.Toast(getV(), modelBean.message)
                                }
                            }
                        }

                    }).build().also {
                        // Registers the built call with the view through addNetCall, which
                        // getDriverCar does not do.
                        getV()?.addNetCall(it)
                    }

        } else {
            ToastUtilsShargoo.Toast(getV(), "token不能为空")
        }
    }

}
