/*
 * Runs receipt scanning for the view as three chained network steps. getkData posts the image file
 * for recognition; succerCheck unwraps the reply and passes the recognized fields to
 * verifyReceipt; verifyReceipt merges its verification reply into the same recognition JSON and
 * hands it to upReceipt, which uploads it to the reimbursement service. Every outcome reaches the
 * view through onReceiptResult with the image path: code 201 marks a recognition failure, 202 a
 * verification request error, and 203 an upload failure. getModel is a separate path that fetches
 * model info and lets ModelDownLoadHelper report a ready model through modelHaveDone.
 */
package com.garvorix.max_library.receipt_bx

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
import java.util.HashMap
import jmvp.utils.ToastUtilsShargoo
import org.json.JSONException
import org.json.JSONObject

/**
 * Presenter bound to ReceiptSacnBXActivity; v is the attached view and receives every result and
 * error produced here.
 */
class PReceiptSacnBXActivity : BaseActivityP<ReceiptSacnBXActivity>() {

    val TAG = "PReceiptSacnActivity"

    /**
     * 第一步接口识别
     */
    private fun succerCheck(imagePath: String, data: String?) {
        LogUtil.e("第一步识别接口", data)
        val jsonObject = JSONObject(data)
        // A false success flag ends the chain here: the server's message is reported as a code 201
        // error and verification is never called.
        if (!jsonObject.optBoolean("success")) {
            val errorJson = JSONObject()
            errorJson.put("errorMesager", jsonObject.optString("message"))
            errorJson.put("code", 201)
            v?.onReceiptResult(imagePath, "$errorJson")
            return
        }
        val message = jsonObject.optJSONObject("data").optString("msg")
        // A successful reply can still carry data.msg, and any non-empty msg is treated as a
        // recognition failure with code 201.
        if (!TextUtils.isEmpty(message)) {
            val errorJson = JSONObject()
            errorJson.put("errorMesager", jsonObject.optJSONObject("data").optString("msg"))
            errorJson.put("code", 201)
            v?.onReceiptResult(imagePath, "$errorJson")
            return
        }
        // Verification takes data.res when it is present and the whole data object otherwise, so
        // both reply shapes reach verifyReceipt as a JSON string that should hold a result array.
        val dataJson = jsonObject.optJSONObject("data").optJSONObject("res")
        val json = jsonObject.optJSONObject("data")
        if (null != dataJson) {
            verifyReceipt(imagePath, "$dataJson")
        } else {
            verifyReceipt(imagePath, "$json")
        }

    }


    // 获取模型
    fun getModel(modelId: String) {
        // With no token the request is not sent, and only a toast is shown.
        if (!TextUtils.isEmpty(GarvoRixMax.token)) {
            val call = HttpClientUtils()
                .post(Api.API_BASE_URL_2 + "gauss/sdk/getModel.json").setHead("token", GarvoRixMax.token)
                .addParameter("productCode", modelId)
                .setCallBack(object : HttpClientUtils.OnRequestCallBack {
                    override fun onError(errorMsg: String?) {
                        ToastUtilsShargoo.Toast(v, errorMsg)
                    }

                    // A null body does nothing. Otherwise the reply is parsed into ModelBean, and
                    // when success is true its data goes to ModelDownLoadHelper, whose modelIsDone
                    // callback forwards the model path to the view.
                    override fun onSuccess(json: String?) {
                        json?.let {
                            val listener = object : ModelDownLoadHelper.ModelStateListener {
                                override fun modelIsDone(path: String?, code: String) {
                                    LogUtil.e(TAG, "发票模型下载成功 path=" + path + " code=" + code)
                                    v?.modelHaveDone(path)
                                }
                            }
                            val bean = Gson().fromJson(it, ModelBean::class.java)
                            if (bean.success) ModelDownLoadHelper(listener, v).handlerModelVersion(bean.data)
                            else ToastUtilsShargoo.Toast(v, bean.message)
                        }
                    }
                })
                .build()
            LogUtil.e("lei类型为：", "哈哈$call")
            // Hands the built call to the view through addNetCall, as getkData also does.
            v?.addNetCall(call)
        } else {
            ToastUtilsShargoo.Toast(v, "token不能为空")
        }
    }

    // 第二步核验接口
    @Throws(JSONException::class)
    fun verifyReceipt(imgPath: String, data: String) {
        LogUtil.e("第二步核验接口", data)
        // shiBieData is the recognition result itself. It is kept and then extended in the
        // callbacks, so the final payload holds the recognized fields plus the verification
        // status.
        val shiBieData = JSONObject(data)
        val array = shiBieData.optJSONArray("result")
        // An absent or empty result array means no receipt was found and is reported as code 201;
        // only the first entry is verified.
        if (array == null || array.length() == 0) {
            val errorJson = JSONObject()
            errorJson.put("errorMesager", "未发现发票")
            errorJson.put("code", 201)
            v?.onReceiptResult(imgPath, "$errorJson")
            return
        }
        val jsonObject = array.get(0) as JSONObject
        val type = jsonObject.optString("type")
        val number = jsonObject.optJSONObject("details").optString("number")
        val code = jsonObject.optJSONObject("details").optString("code")
        var lastCode = jsonObject.optJSONObject("details").optString("check_code")
        // Keeps the last six characters of check_code, so a 20-character code ending in 567890 is
        // sent as 567890. Codes of six or fewer characters, including an empty one, are sent
        // unchanged.
        if (lastCode.length > 6) {
            lastCode = lastCode.substring(lastCode.length - 6, lastCode.length)
        }
        var total = ""
        var types = ""
        // Maps the recognition type to the verification type and picks the amount field. Types
        // 10100 to 10104 send pretax_amount and 10105 sends total, with both 10104 and 10105
        // mapping to 03. Any other type leaves type and total as empty strings.
        when (type) {
            "10100" -> {
                total = jsonObject.optJSONObject("details").optString("pretax_amount")
                types = "01"
            }
            "10101" -> {
                total = jsonObject.optJSONObject("details").optString("pretax_amount")
                types = "04"
            }
            "10102" -> {
                total = jsonObject.optJSONObject("details").optString("pretax_amount")
                types = "10"
            }
            "10103" -> {
                total = jsonObject.optJSONObject("details").optString("pretax_amount")
                types = "11"
            }
            "10104" -> {
                total = jsonObject.optJSONObject("details").optString("pretax_amount")
                types = "03"
            }
            "10105" -> {
                total = jsonObject.optJSONObject("details").optString("total")
                types = "03"
            }
        }
        val createDate = jsonObject.optJSONObject("details").optString("date")
        var date = createDate
        // Strips the 年, 月 and 日 markers, so a date shaped YYYY年MM月DD日 is sent as YYYYMMDD; an
        // empty date stays empty.
        if (createDate.isNotEmpty()) {
            date = createDate.replace("年", "").replace("月", "")
                .replace("日", "")
        }
        val json = JSONObject()
        json.put("type", types)
        json.put("no", number)
        json.put("code", code)
        json.put("codeLast6", lastCode)
        json.put("total", total)
        json.put("createDate", date)
        json.put("outside_no", GarvoRixMax.outside_no)
        // timestamp is the current epoch time in milliseconds, taken each time the request is
        // built.
        json.put("timestamp", System.currentTimeMillis())
        LogUtil.d("发票核验参数", json.toString())
        HttpClientUtils()
            .post(Api.API_BASE_URL_2 + "gauss/api/invoice_verify_sdk.json")
            .setHead("token", GarvoRixMax.token)
            .addParameter("serviceName", "invoice_verify")
            .addParameter("platformNo", GarvoRixMax.platformNo)
            .addParameter("reqData", json.toString())
            .setCallBack(object : HttpClientUtils.OnRequestCallBack {
                // A request error skips the upload step and reports the recognition JSON directly
                // with code 202, after adding imgPath and a state message.
                override fun onError(errorMsg: String) {
                    shiBieData.put("imgPath", imgPath.toString())
                    shiBieData.put("code", 202)
                    shiBieData.put("chaeck_receipt_state", "核验服务器异常")
                    v?.onReceiptResult(imgPath, "$shiBieData")
                }

                override fun onSuccess(json: String) {
                    shiBieData.put("imgPath", imgPath.toString())
                    val jsonObject = JSONObject(json)
                    // On success, an empty data.inv_status is recorded as "200"; otherwise it is
                    // copied as is. On failure, the server's error_code and message go into
                    // inv_status and chaeck_receipt_state. Both branches continue to upReceipt.
                    if (jsonObject.optBoolean("success")) {
                        val verifyData = jsonObject.optJSONObject("data")
                        if (TextUtils.isEmpty(verifyData.optString("inv_status"))) {
                            shiBieData.put("inv_status", "200")
                        } else {
                            shiBieData.put(
                                "inv_status",
                                jsonObject.optJSONObject("data").optString("inv_status")
                            )
                        }
                        shiBieData.put("chaeck_receipt_state", "核验一致")
                        upReceipt(imgPath, "$shiBieData")
                    } else {
                        shiBieData.put("inv_status", jsonObject.optString("error_code"))
                        shiBieData.put("chaeck_receipt_state", jsonObject.optString("message"))
                        upReceipt(imgPath, "$shiBieData")
                    }

                }
            })
            .build()
    }

    /**
     * 获取数据
     */
    fun getkData(image: String) {
        // The payload carries only outside_no and a current timestamp; the image goes as the
        // multipart file part named image.
        val jsonObject = JsonObject()
        jsonObject.addProperty("outside_no", GarvoRixMax.outside_no)
        jsonObject.addProperty("timestamp", System.currentTimeMillis())
        val callBack: HttpClientUtils.OnRequestCallBack = object : HttpClientUtils.OnRequestCallBack {
            // A transport error becomes a code 201 result. Any reply body goes to succerCheck,
            // which decides success from its contents.
            override fun onError(s: String?) {
                LogUtil.e("识别发票失败", s)
                val jsonObject = JSONObject()
                jsonObject.put("errorMesager", "识别服务器异常")
                jsonObject.put("code", 201)
                v?.onReceiptResult(image, "$jsonObject")
            }

            override fun onSuccess(s: String?) {
                succerCheck(image, s)
            }
        }
        v.addNetCall(
            HttpClientUtils()
                .post(Api.API_BASE_URL_2 + "gauss/api/multiple_invoice_sdk.json")
                .setHead("Content-Type", "multipart/form-data")
                .setHead("token", GarvoRixMax.token)
                .addFile("image", File(image))
                .addParameter("serviceName", "multiple_invoice")
                .addParameter("platformNo", GarvoRixMax.platformNo)
                .addParameter("reqData", Gson().toJson(jsonObject))
                .setCallBack(callBack)
                .build()
        )
    }

    /**
     * 第三步上传接口
     */
    fun upReceipt(imagePath: String, resultJson: String) {
        LogUtil.e("第三步上传接口", resultJson)
        // resultJson is the recognition JSON as extended by verifyReceipt, so inv_status read here
        // is the value verifyReceipt set. Only result[0] is used, matching verifyReceipt.
        val receiptBXResultBean = Gson().fromJson(resultJson, ReceiptBXResultBean::class.java)
        var total: String?//价格
        var date: String?
        val result = receiptBXResultBean.result
        val resultBean = result[0]
        val details: ReceiptBXResultBean.ResultBean.DetailsBean = resultBean.details
        val detailsType = resultBean.type
        val number = details.number //票号
        val code = details.code //代码
        //取校验码后6位
        val checkCode = details.check_code
        //校验码
        val codeLast6: String =
            if (checkCode != null && checkCode.length >= 6) checkCode.substring(
                checkCode.length - 6,
                checkCode.length
            ) else ""
        var type = "" //发票类型
        total = ""
        // Uses the same mapping as verifyReceipt, except that 10104 and 10105 become 031 and 032
        // here instead of both becoming 03.
        when (detailsType) {
            "10100" -> {
                total = details.pretax_amount
                type = "01"
            }
            "10101" -> {
                total = details.pretax_amount
                type = "04"
            }
            "10102" -> {
                total = details.pretax_amount
                type = "10"
            }
            "10103" -> {
                total = details.pretax_amount
                type = "11"
            }
            "10104" -> {
                total = details.pretax_amount
                type = "031"
            }
            "10105" -> {
                total = details.total
                type = "032"
            }
        }
        date = details.date
        val param: MutableMap<String, String?> = HashMap<String, String?>()
        param["no"] = number
        param["code"] = code
        param["type"] = type
        // Unlike verifyReceipt, a check_code shorter than six characters yields an empty
        // codeLast6, so the key is left out. For example, "1234" is sent as 1234 at verification
        // but omitted here.
        if (codeLast6.isNotEmpty()) {
            param["codeLast6"] = codeLast6
        } //校验码
        // An empty total, as happens for an unmatched type, omits the total key, while
        // totalPriceTax always carries details.total whatever the type.
        if (total!!.isNotEmpty()) {
            param["total"] = total
        } //价格string型
        // invoiceTime takes details.date unchanged, without the marker stripping done for
        // verification.
        param["invoiceTime"] = date //日期
        param["outsideNo"] = GarvoRixMax.outside_no
        param["totalPriceTax"] = details.total //价税合计

        param["verifyResult"] = receiptBXResultBean.inv_status //状态
        // reimbursementId is sent only when the view provides one.
        if (v?.reimbursementId != null) {
            param["reimbursementId"] = v?.reimbursementId
        }
        // The upload goes to a different base URL and authenticates with the view's invoiceToken
        // and device_id instead of GarvoRixMax.token.
        HttpClientUtils()
            .post(Api.INVOICE_BX_BASE_URL + "invoice/app/reimbursement/upload_verify_result.json")
            .setHead("token", v.invoiceToken)
            .setHead("device_id", v.invoiceDeviceId)
            .addParameter(param)
            .setCallBack(object : HttpClientUtils.OnRequestCallBack {
                // An upload failure keeps the recognized and verification data in the bean, but
                // sets code 203 and the error text.
                override fun onError(s: String?) {
                    LogUtil.e("发票上传接口错误", s)
                    receiptBXResultBean.code = 203
                    receiptBXResultBean.errorMrsage = s.toString()
                    v?.onReceiptResult(imagePath, Gson().toJson(receiptBXResultBean))
                }

                override fun onSuccess(s: String?) {
                    val jsonObject = JSONObject(s)
                    // code is compared as a string, so a numeric 200 also matches. data is read as
                    // an int, so a missing id becomes 0 and is stored in upLoadId as a string.
                    if (jsonObject.optString("code") == "200") {
                        val id = jsonObject.optInt("data")
                        receiptBXResultBean.upLoadId = id.toString() + ""
                        v?.onReceiptResult(imagePath, Gson().toJson(receiptBXResultBean))
                    } else {
                        receiptBXResultBean.code = 203
                        receiptBXResultBean.errorMrsage = jsonObject.optString("message")
                        v?.onReceiptResult(imagePath, Gson().toJson(receiptBXResultBean))
                    }
                }
            }).build()
    }
}
