/*
 * Fetches tokens over HTTP for the main screen and stores them through GarvoRixMax. getParam_url
 * posts time and sign to the identity_verify endpoint and, on success, passes the returned data
 * string to getToken as its URL, carrying type along unchanged. getToken fetches that URL, stores
 * the token, then either initializes with it (type 0) or passes type to dispatchType on v.
 * getGaussToken runs on its own against a second base URL, storing the platform number and token
 * before calling openActivityForType. Every result arrives in a callback, and every request
 * failure only shows the error text as a toast.
 */
package com.garvorix.maxproject.home

import com.google.gson.Gson
import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.idverifyFromh5.ParamUrlBean
import com.garvorix.max_library.net.Api
import com.garvorix.max_library.util.HttpClientUtils
import com.garvorix.max_library.util.LogUtil
import com.garvorix.max_library.util.SPUtlis
import java.util.HashMap
import jmvp.utils.ToastUtilsShargoo
import org.json.JSONObject

class PMain : BaseActivityP<GarvoRixMainActivity>() {
    /**
     * type ：
     * 0  初始化时获取token
     * 其他值 刷新token后交给页面处理
     */
    fun getToken(url: String, type: Int) {
        // Each call builds its own HttpClientUtils, and the request is only sent when build() is
        // called at the end of the chain.
        val clientUtils = HttpClientUtils()
        clientUtils
            .get(url)
            .setCallBack(object : HttpClientUtils.OnRequestCallBack {
                override fun onSuccess(response: String?) {
                    response?.toString()
                    // Gson yields null for a null or empty body, which is why tokenBean is
                    // null-checked before use.
                    val tokenBean = Gson().fromJson(response, TokenBean::class.java)
                    LogUtil.d("???", "success=" + tokenBean?.success + " gson为:" + Gson())
                    // success : true 进行相应操作
                    if (tokenBean != null && tokenBean.success) {
                        "结果token：" + tokenBean + ".data.token"
                        // The stored platform number is read with an empty default, so both a
                        // missing and an empty value fall back to S0001.
                        var platformNo = SPUtlis.getString(
                            v?.baseContext,
                            SPUtlis.Companion.getPlatformNo(),
                            ""
                        )
                        if (platformNo.isNullOrEmpty()) { // 为空时使用默认平台编号
                            platformNo = "S0001"
                        }
                        // The token is updated on every successful response, whatever the type;
                        // type 0 additionally passes it with the platform number to initToken.
                        GarvoRixMax.updateToken(tokenBean.data.token)

                        if (type == 0) {
                            GarvoRixMax.initToken(tokenBean.data.token,platformNo)
                        }else{//使用新刷新得tokne进行操作
                            // For example, type 3 stores the new token first and then calls
                            // dispatchType(3), so the page works with the refreshed token.
                            v?.dispatchType(type)

                        }
                    }


                }

                override fun onError(error: String?) {
                    ToastUtilsShargoo.Toast(v?.baseContext, error)
                }
            }).build()
    }

    /**
     * 获取完整的参数url
     */
    fun getParam_url(time: String,sign: String,type: Int) {
        val requestBean = HashMap<String, String>()
        // Unused fields are sent as empty strings so the JSON body still contains every key; only
        // time and sign carry values.
        requestBean["name"] = ""
        requestBean["idCard"] = ""
        requestBean["backUrl"] = ""
        requestBean["time"] = time
        requestBean["sign"] = sign
        requestBean["global"] = ""
        requestBean["action"] =""

        val clientUtils1 = HttpClientUtils()
        // The map is serialized and sent as the raw request body with an application/json content
        // type.
        val resultJson = Gson().toJson(requestBean)

        var url= Api.getAPI_BASE_URL() + "set/identity_verify"


        clientUtils1
            .post(url)
            .setHead("Content-Type", "application/json")
            .addRawData(resultJson)
            .setCallBack(object : HttpClientUtils.OnRequestCallBack {
                override fun onSuccess(response: String?) {
                    LogUtil.i("获取成功", response.toString())
                    val tokenBean = Gson().fromJson(response, ParamUrlBean::class.java)
                    if (tokenBean.success) {
                        // The data field of the response is the full URL fetched by getToken.
                        getToken(tokenBean.data,type)

                    } else {
                        ToastUtilsShargoo.Toast(v?.baseContext, tokenBean.msg)
                    }

                }

                override fun onError(error: String?) {
                    ToastUtilsShargoo.Toast(v?.baseContext, error)
                }
            }).build()

    }

    /**
     * 获取高斯token，成功后按type交给页面处理
     */
    fun getGaussToken(type:Int) {
        var url=Api.getAPI_BASE_URL_2()+"gauss/authorization/token.json"

        val clientUtils = HttpClientUtils()
        // Values go as form parameters rather than a JSON body, each passed as a string.
        clientUtils
            .post(url)
            .addParameter("secretKey", "YOUR_GAUSS_SECRET_KEY")
            .addParameter("expiresIn", "2592000") // 为字符串
            .addParameter("platformNo", "S0001") // 为字符串
            .setCallBack(object : HttpClientUtils.OnRequestCallBack {
                override fun onSuccess(response: String?) {
                    response?.toString()
                    val jsonObject = JSONObject(response)
                    // success : true 进行相应操作
                    if (jsonObject.optBoolean("success")) {
                        val token = jsonObject.optString("data")
                        "结果token：" + token
                        var platformNo = SPUtlis.getString(
                            v?.baseContext,
                            SPUtlis.Companion.getPlatformNo(),
                            ""
                        )
                        if (platformNo.isNullOrEmpty()) { // 为空时使用默认平台编号
                            platformNo = "S0001"
                        }
                        // Platform number and Gauss token are both stored before
                        // openActivityForType runs with the caller's type.
                        GarvoRixMax.upPlatformNo(platformNo)
                        GarvoRixMax.updateGaussToken(token)
                        v?.openActivityForType(type)

                    }


                }

                override fun onError(error: String?) {
                    ToastUtilsShargoo.Toast(v?.baseContext, error)
                }
            }).build()
    }
}
