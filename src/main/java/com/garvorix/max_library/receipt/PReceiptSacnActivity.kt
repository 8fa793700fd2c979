/*
 * Presenter for the receipt scanning screen; it sends three kinds of POST requests to
 * Api.API_BASE_URL_2 and reports the results back to the attached view through getV().
 * verifyReceipt sends typed invoice fields for checking, getkData uploads an invoice image for
 * recognition, and getModel fetches model details and hands them to ModelDownLoadHelper. Each
 * request carries the token from GarvoRixMax in a "token" header. The first two wrap their payload
 * as a JSON string in "reqData", with outside_no and a millisecond timestamp, and pair showLoading
 * with stopLoading in both callbacks.
 */
package com.garvorix.max_library.receipt

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.bean.ModelBean
import com.garvorix.max_library.net.Api
import com.garvorix.max_library.util.HttpClientUtils
import com.garvorix.max_library.util.LogUtil
import com.garvorix.max_library.util.ModelDownLoadHelper
import java.io.File
import jmvp.utils.ToastUtilsShargoo
import org.json.JSONObject

class PReceiptSacnActivity : BaseActivityP<ReceiptSacnActivity>() {


    /**
     * Log tag, used when the model download reports completion.
     */
    val TAG = "PReceiptSacnActivity"


    /**
     * 核验发票
     * @param type 发票类型
     * @param no 发票号码
     * @param code 发票代码
     * @param total 票面金额
     * @param createDate 开票日期
     */
    fun verifyReceipt(
        type: String,
        no: String,
        code: String,
        codeLast6: String,
        total: String,
        createDate: String
    ) {
        // Loading is shown before the request, and both callbacks below stop it before they report
        // anything.
        getV()?.showLoading()
        // The invoice fields are sent as the text of this object in the "reqData" form parameter,
        // not as separate parameters.
        val params = JSONObject()
        params.put("type", type)
        params.put("no", no)
        params.put("code", code)
        params.put("codeLast6", codeLast6)
        params.put("total", total)
        params.put("createDate", createDate)
        params.put("outside_no", GarvoRixMax.outside_no)
        params.put("timestamp", System.currentTimeMillis())

        LogUtil.d("发票核验参数",params.toString())


        // serviceName and platformNo sit beside reqData as plain form parameters.
        val build = HttpClientUtils().post(Api.API_BASE_URL_2 + "gauss/api/invoice_verify_sdk.json")
            .setHead("token", GarvoRixMax.getToken())
            .addParameter("serviceName", "invoice_verify")
            .addParameter("platformNo", GarvoRixMax.platformNo)
            .addParameter("reqData", params.toString())
            .setCallBack(object : HttpClientUtils.OnRequestCallBack {
                // Only a failure reported through onError reaches errorCheckReceipt.
                override fun onError(errorMsg: String) {
                    getV()?.stopLoading()
                    getV()?.errorCheckReceipt(errorMsg)
                }

                // A reply that parses but has success false still goes to succerCheckReceipt, with
                // the server's message in place of the fixed match text. For example,
                // {"success":false,"message":"金额不符"} shows "金额不符".
                override fun onSuccess(json: String) {
                    getV()?.stopLoading()
                    val root = JSONObject(json)

                    if (root.optBoolean("success")) {
                        getV()?.succerCheckReceipt("核验一致")
                    } else {
                        getV()?.succerCheckReceipt(root.optString("message"))
                    }
                }
            }).build()
    }

    /**
     * Uploads the image file at the given path as multipart field "image"; reqData holds only
     * outside_no and the timestamp.
     */
    fun getkData(image: String) {
        getV()?.showLoading()
        val par = JsonObject()
        par.addProperty("outside_no", GarvoRixMax.outside_no)
        par.addProperty("timestamp", System.currentTimeMillis())
        val callBack = object : HttpClientUtils.OnRequestCallBack {
            // The errorMsg given here is dropped, and the view always gets the same fixed text.
            override fun onError(errorMsg: String?) {
                getV()?.stopLoading()
                getV()?.onErrorData("服务器出错...")
            }

            override fun onSuccess(json: String?) {
                getV()?.stopLoading()
                succerCheck(json)
            }
        }

        val netCall =
            HttpClientUtils().post(Api.API_BASE_URL_2 + "gauss/api/multiple_invoice_sdk.json")
                .setHead("Content-Type", "multipart/form-data")
                .setHead("token", GarvoRixMax.getToken())
                .addFile("image", File(image))
                .addParameter("serviceName", "multiple_invoice")
                .addParameter("platformNo", GarvoRixMax.platformNo)
                .addParameter("reqData", Gson().toJson(par))
                .setCallBack(callBack).build()

        // The non-null assertion means the view must still be attached when this is called, or it
        // throws.
        getV()!!.addNetCall(netCall)
    }

    /**
     * Picks what the view receives. success false sends the top-level message as an error. A
     * non-empty data.msg is also an error. Otherwise the view gets data.res if present, else the
     * whole data object. For example, {"success":true,"data":{"res":{"a":1}}} gives {"a":1}.
     */
    private fun succerCheck(json: String?) {
        val root = JSONObject(json)
        val success = root.optBoolean("success")
        if (!success) {
            getV()?.onErrorData(root.optString("message"))
        } else {
            val message = root.optJSONObject("data").optString("msg")
            if (message.isNullOrEmpty()) {
                val resData = root.optJSONObject("data").optJSONObject("res")
                val data = root.optJSONObject("data")
                if (resData != null) {
                    getV()?.succerData(resData.toString())
                } else {
                    getV()?.succerData(data.toString())
                }

            } else {
                getV()?.onErrorData(root.optJSONObject("data").optString("msg"))
            }
        }
    }


    /**
     * 获取模型
     * @param modelId 产品编码
     */
    fun getModel(modelId: String) {
        // With an empty token, no request is made and only a toast is shown.
        if (!TextUtils.isEmpty(GarvoRixMax.getToken())) {
            val build =
                HttpClientUtils().post(Api.API_BASE_URL_2 + "gauss/sdk/getModel.json")
                    .setHead("token", GarvoRixMax.getToken())
                    .addParameter("productCode", modelId)
                    .setCallBack(object : HttpClientUtils.OnRequestCallBack {
                        override fun onError(errorMsg: String?) {
                            // Failures here are shown only as a toast; the view gets no callback.
                            ToastUtilsShargoo.Toast(getV(), errorMsg)
                        }

                        override fun onSuccess(json: String?) {
                            // If Gson yields null, for example for an empty body, nothing further
                            // happens.
                            val modelBean = Gson().fromJson(json, ModelBean::class.java)
                            if (modelBean != null) {
                                if (modelBean.success) {
                                    val data = modelBean.data
                                    // The helper works out what to do from the returned data, and
                                    // on completion the local path goes to modelHaveDone.
                                    ModelDownLoadHelper(
                                        object : ModelDownLoadHelper.ModelStateListener {
                                            override fun modelIsDone(
                                                path: String?,
                                                code: String
                                            ) {
                                                LogUtil.e(TAG, "发票模型下载成功 path=$path code=$code")
                                                getV()?.modelHaveDone(path)
                                            }
                                        },
                                        getV()
                                    ).handlerModelVersion(data)
                                } else {
                                    ToastUtilsShargoo.Toast(getV(), modelBean.message)
                                }
                            }
                        }
                    }).build()
            getV()?.addNetCall(build)
        } else {
            ToastUtilsShargoo.Toast(getV(), "token不能为空")
        }
    }


}
