/*
 * Presenter for the live-check screen: it sends authenticated POST requests and reports each
 * outcome back to the attached view v. getModel fetches model data and hands it to
 * ModelDownLoadHelper, telling the view once downloads are done; deductionFace posts a signed
 * charge record; realAuth sends a face image with an ID number and name and routes the reply to
 * authSuccess or idAndFaceError. Every request carries GarvoRixMax.token as a header, and getModel
 * and realAuth pass their built call to the view through addNetCall.
 */
package com.garvorix.max_library.livecheck

import android.graphics.Bitmap
import android.text.TextUtils
import com.google.gson.Gson
import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.bean.ModelBean
import com.garvorix.max_library.net.Api
import com.garvorix.max_library.util.BitmapUtils
import com.garvorix.max_library.util.HttpClientUtils
import com.garvorix.max_library.util.HttpURLBuild
import com.garvorix.max_library.util.LogUtil
import com.garvorix.max_library.util.ModelDownLoadHelper
import com.garvorix.max_library.util.RSAUtil
import java.text.SimpleDateFormat
import jmvp.utils.ToastUtilsShargoo

class PLiveCheck: BaseActivityP<LiveCheckActivity>() {

    /**
     * 获取模型
     */
    fun getModel(modelId: String) {
        // An empty token stops here with only a toast, so no request is built or sent.
        if (TextUtils.isEmpty(GarvoRixMax.token)) {
            ToastUtilsShargoo.Toast(v, "token不能为空")
            return
        }
        val build: HttpURLBuild = HttpClientUtils()
            .post(Api.API_BASE_URL_2 + "gauss/sdk/getModel.json")
            .setHead("token", GarvoRixMax.token)
            .addParameter("productCode", modelId)
            .setCallBack(object : HttpClientUtils.OnRequestCallBack {
                override fun onSuccess(json: String?) {
                    // If Gson returns null (for example, a null body), nothing happens at all: no
                    // toast and no view callback.
                    val modelBean = Gson().fromJson(json, ModelBean::class.java)
                    if (modelBean != null) {
                        if (modelBean.success) {
                            //请求成功
                            val data = modelBean.data
                            // 两个模型都下载完成后才通知界面
                            val successNumber = intArrayOf(0)
                            ModelDownLoadHelper(object : ModelDownLoadHelper.ModelStateListener {
                                override fun modelIsDone(path: String?, code: String) {
                                    LogUtil.e(
                                        TAG,
                                        "模型下载成功 path=$path code=$code"
                                    )
                                    // The counter lives in a one-element array so the anonymous
                                    // listener can change it. Each modelIsDone call counts, and
                                    // the check is >= 2, so the view is notified on the second
                                    // call and again on any later call: calls 1, 2 and 3 give no
                                    // notice, then notice, then notice.
                                    successNumber[0]++
                                    if (successNumber[0] >= 2) {
                                        v?.modelHaveDone()
                                    }
                                }
                            }, v).handlerModelVersion(data)
                        }else{
                            // A reply the server marks as unsuccessful shows its message as a
                            // toast, and the view gets no callback.
                            ToastUtilsShargoo.Toast(v, modelBean.message)
                        }
                    }
                }

                override fun onError(errorMsg: String?) {
                    ToastUtilsShargoo.Toast(v, errorMsg)
                }
            }).build()
        v?.addNetCall(build)
    }

    val TAG: String = "PLiveCheck"
    fun deductionFace(image: Bitmap) {
        // 扣费接口
        val url: String = Api.API_BASE_URL_2 + "gauss/sdk/ios_android_charging.json"
        val timestamp = System.currentTimeMillis()
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss")
        // start_time uses the pattern year-month-day-hour-minute-second, joined by dashes, from
        // the current millis.
        val start_time: String = simpleDateFormat.format(timestamp)
        // The signed text is platformNo, then the fixed type string, then start_time. The request
        // sends platformNo, type and startTime as separate parameters next to the sign.
        val platformNo: String = GarvoRixMax.platformNo + "live_detection_sdk" + start_time
        LogUtil.e("扣费接口", platformNo)
        val signByRespData: String? = RSAUtil.getSignByRespData("YOUR_RSA_PRIVATE_KEY", platformNo)
        // Unlike the other two requests, this call is not passed to addNetCall.
        HttpClientUtils().post(url)
            .setHead("token", GarvoRixMax.token)
            .addParameter("outSideNo", GarvoRixMax.outside_no)
            .addParameter("platformNo", GarvoRixMax.platformNo)
            .addParameter("startTime", start_time)
            .addParameter("sign", signByRespData)
            .addParameter("type", "live_detection_sdk")
            .setCallBack(object : HttpClientUtils.OnRequestCallBack {
                override fun onSuccess(json: String?) {
                    // The raw response body goes to the view with the image. It is not parsed
                    // here.
                    v?.deductionSuccess(image,json!!)
                }

                override fun onError(errorMsg: String?) {
                    LogUtil.e("扣费失败", errorMsg)
                    // A null error message becomes an empty string, so deductionError always gets
                    // a non-null value.
                    v?.deductionError(errorMsg ?: "")
                }
            }).build()
    }

    /**
     * 实时身份验证
     */
    fun realAuth(image: Bitmap, idCard: String, name: String){
        // Loading is shown before the image is Base64-encoded. Both callbacks call stopLoading
        // before anything else.
        v.showLoading()
        val timestamp = System.currentTimeMillis()
        val bitmapToBase64 = BitmapUtils.bitmapToBase64(image)
        // The outside number, the timestamp as a string, the Base64 image, the ID number and the
        // name are serialized together and sent as the single reqData parameter.
        val authReqDataBean = AuthReqDataBean(GarvoRixMax.outside_no,timestamp.toString(),bitmapToBase64,idCard,name)
        val reqDataJson = Gson().toJson(authReqDataBean)
        LogUtil.i("身份验证", "发起身份验证")
        val build: HttpURLBuild = HttpClientUtils()
            .post(Api.API_BASE_URL_2 + "gauss/api/real_auth_sdk.json")
            .setHead("token", GarvoRixMax.token)
            .addParameter("serviceName", "real_auth_sdk")
            .addParameter("platformNo", GarvoRixMax.platformNo)
            .addParameter("reqData", reqDataJson)
            .setCallBack(object : HttpClientUtils.OnRequestCallBack {
                override fun onSuccess(json: String?) {
                    v.stopLoading()
                    val authResultBean = Gson().fromJson(json, AuthResultBean::class.java)
                    if (authResultBean!=null){
                        if (authResultBean.success){
                            // Only the exact string "200" counts as success. Any other code is
                            // converted to Int and passed on with the server's msg.
                            if(authResultBean.data.code == "200"){
                                v?.authSuccess(image)
                            }else{
                                v.idAndFaceError(authResultBean.data.code.toInt(), authResultBean.data.msg)
                            }
                        }else{
                            // Code 0 marks a failure that has no result code of its own: an
                            // unsuccessful reply here, or a network error below.
                            v.idAndFaceError(0, authResultBean.message)
                        }
                    }
                }

                override fun onError(errorMsg: String?) {
                    v.stopLoading()
                    v.idAndFaceError(0, errorMsg ?: "")
                }
            }).build()
        v?.addNetCall(build)
    }
}
