/*
 * Serves CarDrivingActivity with two network calls, and each call reports back only while the view
 * v is non-null. getDrivingCar uploads an image file with request metadata and hands the view the
 * parsed result as JSON, with the file path and type added. getModel fetches model data for a
 * product code and passes it to ModelDownLoadHelper. The view is told the model is ready once two
 * download completions have been counted in successNumber.
 */
package com.garvorix.max_library.driving

import android.text.TextUtils

import com.google.gson.Gson
import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.bean.DrivingRestBean
import com.garvorix.max_library.bean.ModelBean
import com.garvorix.max_library.idcard.IdcardReqDataBean
import com.garvorix.max_library.net.Api
import com.garvorix.max_library.util.HttpClientUtils
import com.garvorix.max_library.util.ModelDownLoadHelper

import java.io.File

import jmvp.utils.ToastUtilsShargoo

class PCarDrivingActivity : BaseActivityP<CarDrivingActivity>() {
    /**
     * Loading is shown before the request starts, and stopLoading runs only on the success path.
     */
    fun getDrivingCar(filePath: String, type: String) {
        if (`v` != null) `v`!!.showLoading()
        // The request data holds the outside number, the current time in milliseconds as a string,
        // and an empty third field.
        val reqDataBean = IdcardReqDataBean(
            GarvoRixMax.outside_no,
            System.currentTimeMillis().toString() + "", ""
        )
        HttpClientUtils()
            .post(Api.API_BASE_URL_2 + "gauss/api/vehicle_ocr_sdk.json")
            .setHead("token", GarvoRixMax.token)
            .setHead("Content-Type", "multipart/form-data")
            .addFile("image", File(filePath))
            .addParameter("reqData", Gson().toJson(reqDataBean))
            .addParameter("serviceName", "vehicle_ocr_sdk")
            .addParameter("platformNo", GarvoRixMax.platformNo)
            .addParameter("type",type)
            .setCallBack(object : HttpClientUtils.OnRequestCallBack {
                override fun onError(errorMsg: String) {
                    if (`v` != null) `v`!!.onErrorMsg(errorMsg)
                }

                override fun onSuccess(json: String) {
                    if (`v` != null) `v`!!.stopLoading()
                    val restBean =
                        Gson().fromJson(json, DrivingRestBean::class.java)
                    // The image path and type go into the data before it is turned back into JSON,
                    // so the view gets them with the server fields.
                    if (restBean.success) {
                        restBean.data.imgPath = filePath
                        restBean.data.config_str = type
                        if (`v` != null) {
                            `v`!!.onSuccerData(Gson().toJson(restBean.data))
                        }
                    } else {
                        if (`v` != null) `v`!!.onErrorMsg(restBean.message)
                    }
                }
            })
            .build()
    }

    /**
     * Counts modelIsDone callbacks across every getModel call on this presenter and is not reset
     * here.
     */
    var successNumber = 0
    fun getModel(modelId: String) {
        // With an empty or null token no request is made and a fixed toast is shown.
        if (!TextUtils.isEmpty(GarvoRixMax.token)) {
            val build = HttpClientUtils()
                .post(Api.API_BASE_URL_2 + "gauss/sdk/getModel.json")
                .setHead("token", GarvoRixMax.token)
                .addParameter("productCode", modelId)
                .setCallBack(object : HttpClientUtils.OnRequestCallBack {
                    override fun onError(errorMsg: String?) {
                        ToastUtilsShargoo.Toast(v, errorMsg)
                    }

                    override fun onSuccess(json: String?) {
                        val restBean = Gson().fromJson(json, ModelBean::class.java)
                        // A null parse result ends the callback without telling the view anything.
                        if (null != restBean) {
                            if (restBean.success) {
                                val data = restBean.data
                                ModelDownLoadHelper(object : ModelDownLoadHelper.ModelStateListener {
                                    override fun modelIsDone(path: String?, code: String) {
                                        successNumber += 1
                                        // For example, the first completion makes the count 1 and
                                        // nothing happens. The second makes it 2 and calls
                                        // modelHaveDone, and each later completion calls it again.
                                        if (successNumber >= 2) {
                                            if (`v` != null) {
                                                `v`!!.modelHaveDone()
                                            }
                                        }
                                    }
                                }, v).handlerModelVersion(data)
                            } else {
                                ToastUtilsShargoo.Toast(v, restBean.message)
                            }
                        }
                    }
                })
                .build()
            // The built call is handed to the view's addNetCall when a view is attached.
            if (`v` != null) {
                v!!.addNetCall(build)
            }
        } else {
            ToastUtilsShargoo.Toast(v, "token不能为空")
        }
    }
}
