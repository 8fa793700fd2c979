/*
 * Presenter for the ID card screen that sends two token-authenticated POST requests through
 * HttpClientUtils. getCardMsg encodes a bitmap as Base64 and wraps it in a JSON reqData field with
 * the outside number and a millisecond timestamp. It posts this to the idcard OCR endpoint and
 * reports both outcomes to the view's succerData, turning errors into a failed IdCardResultBean.
 * getModel requests model data by product code and hands it to ModelDownLoadHelper, whose
 * modelIsDone callback forwards to the view's modelHaveDone. Every built call is registered with
 * the view through addNetCall.
 */
package com.garvorix.max_library.idcard

import android.graphics.Bitmap
import android.util.Log
import com.google.gson.Gson
import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.bean.ModelBean
import com.garvorix.max_library.net.Api
import com.garvorix.max_library.util.BitmapUtils
import com.garvorix.max_library.util.HttpClientUtils
import com.garvorix.max_library.util.ModelDownLoadHelper
import jmvp.utils.ToastUtilsShargoo

class PIdCard : BaseActivityP<IdCardActivity>() {
    val TAG = "PIdCard";

    fun getCardMsg(img: Bitmap, type: String) {
        // Without a token the method returns at once, so the view gets no callback for this image.
        if (GarvoRixMax.getToken().isNullOrEmpty()) {
            return;
        }
        val base64 = BitmapUtils.bitmapToBase64(img);
        val bean = IdcardReqDataBean(GarvoRixMax.outside_no, System.currentTimeMillis().toString(), base64);
        var reqDataString = Gson().toJson(bean);

        val build = HttpClientUtils()
            .post(Api.API_BASE_URL_2 + "gauss/api/idcard_ocr_sdk.json")
            .setHead("token", GarvoRixMax.getToken())
            .addParameter("serviceName", "idcard_ocr_sdk")
            .addParameter("platformNo", GarvoRixMax.platformNo)
            .addParameter("reqData", reqDataString)
            .addParameter("type", type)
            .setCallBack(object : HttpClientUtils.OnRequestCallBack {
                override fun onError(msg: String?) {
                    v.stopLoading();
                    // A null error message becomes an empty string, so the failed result always
                    // carries text.
                    v?.succerData(img, IdCardResultBean(false, msg ?: ""), type)
                }

                override fun onSuccess(result: String?) {
                    Log.d(TAG, "身份证信息获取成功" + result);
                    var bean = Gson().fromJson(result, IdCardResultBean::class.java);
                    v?.succerData(img, bean, type);
                }
            })
            .build()
        v?.addNetCall(build)
    }

    fun getModel(modelId: String) {
        if (GarvoRixMax.getToken().isNullOrEmpty()) {
            // Unlike getCardMsg, a missing token here is shown to the user as a toast.
            ToastUtilsShargoo.Toast(v, "token不能为空");
            return
        }

        val build = HttpClientUtils()
            .post(Api.API_BASE_URL_2 + "gauss/sdk/getModel.json")
            .setHead("token", GarvoRixMax.getToken())
            .setHead("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            .addParameter(
                "productCode",
                modelId
            )
            .setCallBack(object : HttpClientUtils.OnRequestCallBack {
                override fun onSuccess(result: String?) {
                    val bean = Gson().fromJson(result, ModelBean::class.java);
                    // A null bean makes onSuccess do nothing. A bean whose success is false shows
                    // its message as a toast instead of starting a download.
                    if (bean != null) {
                        if (bean.success) {
                            val data = bean.data
                            ModelDownLoadHelper(
                                object : ModelDownLoadHelper.ModelStateListener {
                                    override fun modelIsDone(path: String?, code: String) {
                                        if (v != null) {
                                            v.modelHaveDone(path, code);
                                        }
                                    }
                                },
                                v
                            ).handlerModelVersion(data);
                        } else {
                            ToastUtilsShargoo.Toast(v, bean.message);
                        }
                    }
                }

                override fun onError(msg: String?) {
                    ToastUtilsShargoo.Toast(v, msg);
                }
            })
            .build()
        v?.addNetCall(build)

    }
}
