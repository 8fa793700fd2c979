/*
 * Runs a three-step receipt pipeline on a local image and reports every outcome to the view
 * through onReceiptResult. getkData uploads the image for recognition, and succerCheck turns
 * failures into code 201 errors. Otherwise it passes the recognised data to verifyReceipt, which
 * checks the first invoice found. Whatever the check returns is handed to upReceipt, which posts a
 * summary and reports code 202 for a verification server error and 203 for an upload error.
 * getModel is separate: it requests a model by product code and leaves the download result to a
 * closure.
 */
package com.garvorix.max_library.receipt_multiple

import android.text.TextUtils

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.net.Api
import com.garvorix.max_library.util.HttpClientUtils
import com.garvorix.max_library.util.LogUtil

import java.io.File
import java.util.HashMap

import jmvp.utils.ToastUtilsShargoo

import org.json.JSONObject

class PReceiptSacnMultipleActivity : BaseActivityP<ReceiptSacnMultipleActivity>() {
    /**
     * Also read by the model download listener as its log tag.
     */
    val TAG = "PReceiptSacnActivity"

    // Gives the model download listener access to the view
    internal fun view(): ReceiptSacnMultipleActivity? = getV()

    /**
     * Turns the recognition response into either an error result for the view or a call to
     * verifyReceipt.
     */
    private fun succerCheck(imagePath:String,json: String?){
        LogUtil.e("第一步识别接口", json)
        val jsonData = JSONObject(json)
        val success = jsonData.optBoolean("success")
        if (!success) {
            val errorJson = JSONObject()
            errorJson.put("errorMesager", "${jsonData.optString("message")}")
            errorJson.put("code",201)
            getV()?.onReceiptResult(imagePath, errorJson.toString())
        } else {
            // A non-empty data.msg is treated as a failure even when success is true, and the flow
            // stops there.
            if (jsonData.optJSONObject("data").optString("msg").isNotEmpty()) {
                val errorMessage = jsonData.optJSONObject("data")
                    .optString("msg")
                val errorJson = JSONObject()
                errorJson.put("errorMesager", "$errorMessage")
                errorJson.put("code",201)
                getV()?.onReceiptResult(imagePath, errorJson.toString())
                return
            }
            // The recognition payload may sit under data.res or directly under data, and
            // verifyReceipt receives whichever is present.
            val resuleJson = jsonData.optJSONObject("data").optJSONObject("res")
            if (resuleJson != null) {
                verifyReceipt(imagePath, resuleJson.toString())
            } else {
                verifyReceipt(imagePath, jsonData.optJSONObject("data").toString())
            }
        }
    }

  /**
   * The request is only sent when a token is set; otherwise the user just sees a toast.
   */
  fun getModel(modelId:String){
      if(!TextUtils.isEmpty(GarvoRixMax.token)) {
          val build = HttpClientUtils().post(Api.API_BASE_URL_2 + "gauss/sdk/getModel.json")
              .setHead("token", GarvoRixMax.token)
              .addParameter("productCode", modelId).setCallBack(
                  PReceiptSacnMultipleActivityGetModelBuildClosure(this@PReceiptSacnMultipleActivity)
              )
              .build()
          // Registering the call with the view ties it to the view's network call list.
          getV()?.addNetCall(build)
      }else{
          ToastUtilsShargoo.Toast(getV(),"token不能为空")
      }
  }

    /**
     * Only the first entry of the result array is verified, even when the image holds several
     * invoices.
     */
    fun verifyReceipt(imgPath: String,jsonData: String) {
        LogUtil.e("第二步核验接口", jsonData)
        val shiBieData = JSONObject(jsonData)
        val jsonArray = shiBieData.optJSONArray("result")
        // A missing or empty result array ends the pipeline with a code 201 error, and no
        // verification request is made.
        if (jsonArray == null || jsonArray.length() == 0) {
            val errorJson = JSONObject()
            errorJson.put("errorMesager", "未发现发票")
            errorJson.put("code",201)
            getV()?.onReceiptResult(imgPath, errorJson.toString())
            return
        }
        val element = jsonArray.get(0) as JSONObject
        val type = element.optString("type")
        val no = element.optJSONObject("details").optString("number")
        val code = element.optJSONObject("details").optString("code")
        var codeLast6: String = element.optJSONObject("details").optString("check_code")
        // Keeps only the last six characters, so "12345678" becomes "345678"; shorter check codes
        // are sent whole.
        if (codeLast6.length > 6) {
            codeLast6 = codeLast6.substring(codeLast6.length - 6, codeLast6.length)
        }
        // Types 10104 and 10105 keep this default, and any type not listed gets an empty string.
        var typeName = "03";
        // Only types 10100, 10104 and 10105 fill in an amount; all other types send an empty
        // total.
        var total = ""
        when (type) {
            "10100" -> {
                typeName = "01"
                total = element.optJSONObject("details").optString("pretax_amount")
            }
            "10101" -> {
                typeName = "04"
            }
            "10102" -> {
                typeName = "10"
            }
            "10103" -> {
                typeName = "11"
            }
            "10104" -> {
                total = element.optJSONObject("details").optString("pretax_amount")
            }
            "10105" -> {
                total = element.optJSONObject("details").optString("total")
            }

            else -> typeName = ""
        }
        var createDate = element.optJSONObject("details").optString("date")
        if (createDate.isNotEmpty()) {
            // Strips the 年, 月 and 日 characters so that only the remaining parts of the date are
            // sent.
            createDate = createDate.replace("年", "").replace("月", "").replace("日", "")
        }
        val map = JSONObject()
        map.put("type", typeName)
        map.put("no", no)
        map.put("code", code)
        map.put("codeLast6", codeLast6)
        map.put("total", total)
        map.put("createDate", createDate)
        // The timestamp is taken when the request is built, so every call sends a new value.
        map.put("outside_no", GarvoRixMax.outside_no)
        map.put("timestamp",System.currentTimeMillis())
        LogUtil.d("发票核验参数",map.toString())
        HttpClientUtils().post(Api.API_BASE_URL_2 + "gauss/api/invoice_verify_sdk.json")
            .setHead("token", GarvoRixMax.token)
            .addParameter("serviceName", "invoice_verify")
            .addParameter("platformNo", GarvoRixMax.platformNo)
            .addParameter("reqData", "${map}").setCallBack(object :
                HttpClientUtils.OnRequestCallBack {
                // Adds the image path, code 202 and a state message to the recognition data, then
                // reports it without going on to the upload step.
                override fun onError(msg: String) {
                    shiBieData.put("imgPath",imgPath)
                    shiBieData.put("code",202)
                    shiBieData.put("chaeck_receipt_state", "核验服务器异常")
                    getV()?.onReceiptResult(imgPath, shiBieData.toString())
                }

                // Both outcomes go on to upReceipt; only chaeck_receipt_state differs, holding
                // either a fixed text or the server's message.
                override fun onSuccess(json: String) {
                    shiBieData.put("imgPath",imgPath)
                    val jsonData = JSONObject(json)
                    if (jsonData.optBoolean("success")) {
                        shiBieData.put("chaeck_receipt_state", "核验一致")
                        upReceipt(imgPath, "${shiBieData}")
                    } else {
                        shiBieData.put(
                            "chaeck_receipt_state", jsonData.optString("message")
                        )
                        upReceipt(imgPath, "${shiBieData}")
                    }
                }
            })
            .build()
    }

    /**
     * Entry point of the pipeline: posts the image file as multipart form data with an outside_no
     * and timestamp request body.
     */
    fun getkData(image: String) {
        val reqData = JsonObject()
            reqData.addProperty("outside_no",GarvoRixMax.outside_no)
            reqData.addProperty("timestamp",System.currentTimeMillis())
        val onRequestBack: HttpClientUtils.OnRequestCallBack = object : HttpClientUtils.OnRequestCallBack {
                // A network failure at this first step becomes a code 201 error for the image.
                override fun onError(msg: String?) {
                    val errorJson = JSONObject()
                    errorJson.put("errorMesager", "识别服务器异常")
                    errorJson.put("code",201)
                    getV()?.onReceiptResult(image, errorJson.toString())

                }

                override
                fun onSuccess(json: String?) {
                    succerCheck(image,json)
                }
            }
        val build = HttpClientUtils().post("${Api.API_BASE_URL_2}gauss/api/multiple_invoice_sdk.json")
            .setHead("Content-Type", "multipart/form-data")
            .setHead("token", GarvoRixMax.token)
            .addFile("image", File(image))
            .addParameter("serviceName", "multiple_invoice")
            .addParameter("platformNo", GarvoRixMax.platformNo)
            .addParameter("reqData", Gson().toJson(reqData)).setCallBack(onRequestBack).build()
        getV().addNetCall(build)
    }

    fun upReceipt(imagePath: String, jsonData: String) {
        LogUtil.e("第三步上传接口", jsonData)
        // Parses the recognition data, with its added state, into the bean that is finally
        // returned to the view.
        val receiptMultipleResultBean = Gson().fromJson(jsonData, ReceiptMultipleResultBean::class.java)
        val result = receiptMultipleResultBean.result
        val resultBean = result[0]
        val bean = resultBean.details
        val type = resultBean.type
        val no = bean.number
        val code = bean.code
        val checkCode = bean.check_code
        var typeName = "未知"
        var codeLast6: String = ""
        // Unlike verifyReceipt, a check code shorter than six characters is dropped entirely and
        // codeLast6 is left out of the request.
        if (checkCode != null && checkCode.length >= 6) {
            codeLast6 = checkCode.substring(checkCode!!.length - 6, checkCode.length)
        }
        var total = ""
        // Every known type takes pretax_amount except 10105, which takes total; unknown types keep
        // the default name and no amount.
        when (type) {
            "10100" -> {
                typeName = "01"
                total = bean.pretax_amount
            }
            "10101" -> {
                typeName = "04"
                total = bean.pretax_amount
            }
            "10102" -> {
                typeName = "10"
                total = bean.pretax_amount
            }
            "10103" -> {
                typeName = "11"
                total = bean.pretax_amount
            }
            "10104" -> {
                typeName = "031"
                total = bean.pretax_amount
            }

            "10105" -> {
                typeName = "032"
                total = bean.total
            }

        }
        val map = HashMap<String, String?>()
        map["no"] = no
        map["code"] = code
        map["type"] = typeName
        // Empty values are left out of the map so the upload only carries fields that were found.
        if (codeLast6.isNotEmpty()) {
            map["codeLast6"] = codeLast6
        }
        if (total.isNotEmpty()) {
            map["total"] = total
        }
        map["invoiceTime"] = bean.date
        map["outsideNo"] = GarvoRixMax.outside_no
        // Always sends the invoice's total as totalPriceTax, separate from the type-dependent
        // total above.
        map["totalPriceTax"] = bean.total
        HttpClientUtils().post(Api.INVOICE_VERIFY_BASE_URL + "invoice/app/verify/upload_verify_result.json")
            .setHead("token", getV().invoiceToken)
            .setHead("device_id", getV().invoiceDeviceId)
            .addParameter(map)
            .setCallBack(object :
                HttpClientUtils.OnRequestCallBack {
                override fun onError(msg: String?) {
                     // A transport failure marks the bean with code 203 and the error text before
                     // reporting it.
                     receiptMultipleResultBean.code = 203
                     receiptMultipleResultBean.errorMrsage = "$msg"
                    getV()?.onReceiptResult(imagePath, Gson().toJson(receiptMultipleResultBean))
                }

                override fun onSuccess(json: String?) {
                    val jsonData = JSONObject(json)
                    val code = jsonData.optString("code")
                    // Only a code of "200" counts as success; data then becomes upLoadId, and any
                    // other code is reported as 203 with the server message.
                    if (code == "200") {
                        val id = jsonData.optString("data")
                        receiptMultipleResultBean.upLoadId = "$id"
                        getV()?.onReceiptResult(imagePath, Gson().toJson(receiptMultipleResultBean))
                    } else {
                         receiptMultipleResultBean.code = 203
                         receiptMultipleResultBean.errorMrsage = "${jsonData.optString("message")}"
                        getV()?.onReceiptResult(imagePath, Gson().toJson(receiptMultipleResultBean))
                    }
                }
            }).build()
    }
}
