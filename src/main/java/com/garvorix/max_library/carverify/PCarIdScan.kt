/*
 * Runs a vehicle-registration OCR flow against a remote service, and also fetches the recognition
 * model that the flow uses. getOcrNo uploads an image and passes the returned application number
 * to getOcrResult. getOcrResult queries for the final result again every three seconds while the
 * server still reports the number as pending. It stops when it gets data or a different error.
 * Each request carries the GarvoRixMax token and is registered through v?.addNetCall, and outcomes
 * come back as calls on v.
 */
package com.garvorix.max_library.carverify

import android.text.TextUtils
import com.google.gson.Gson
import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.bean.ModelBean
import com.garvorix.max_library.net.Api
import com.garvorix.max_library.util.AppExecutors
import com.garvorix.max_library.util.HttpClientUtils
import com.garvorix.max_library.util.ModelDownLoadHelper
import java.io.File
import jmvp.utils.ToastUtilsShargoo

class PCarIdScan : BaseActivityP<CarIdScanActivity>(){
    val TAG ="PCarIdScan"

    //获取vrc识别模型
    fun getModel(modelId: String){
        // Without a token no request is built or registered; only a toast is shown.
        if (!TextUtils.isEmpty(GarvoRixMax.token)){
            val httpURLBuild = HttpClientUtils()
                .post(Api.API_BASE_URL_2+"gauss/sdk/getModel.json")
                .setHead("token",GarvoRixMax.token)
                .addParameter("productCode",modelId)
                .setCallBack(object :HttpClientUtils.OnRequestCallBack{
                    override fun onSuccess(json: String?) {
                        // Gson returns null for a null body, so this check drops such a response
                        // without any callback or toast.
                        val modelBean = Gson().fromJson(json, ModelBean::class.java)
                        if (modelBean !=null){
                            if (modelBean.success){
                                val data = modelBean.data

                                // The returned data goes to handlerModelVersion, and the
                                // modelIsDone callback forwards its path and code unchanged to
                                // v.modelHaveDone.
                                ModelDownLoadHelper(object : ModelDownLoadHelper.ModelStateListener{
                                    override fun modelIsDone(path: String?, code: String) {
                                        v?.modelHaveDone(path,code)
                                    }

                                },v).handlerModelVersion(data)

                            }else{
                                ToastUtilsShargoo.Toast(v,
                                    modelBean.message
                                )
                            }
                        }

                    }

                    override fun onError(errorMsg: String?) {
                        ToastUtilsShargoo.Toast(v,errorMsg)
                    }

                })
                .build()
            v?.addNetCall(httpURLBuild)
        }else{
            ToastUtilsShargoo.Toast(v,"token不能为空")
        }

    }


    //识别申请编号

    fun getOcrNo(serviceName:String,platformNo:String,image:File,type:String){
        // reqData is a JSON string holding outside_no and the current time in milliseconds, sent
        // as an ordinary form parameter beside the image file.
        val ocRequestData = OcRequestDataBean(GarvoRixMax.outside_no,System.currentTimeMillis().toString())
        val json = Gson().toJson(ocRequestData)
        val httpURLBuild = HttpClientUtils()
            .post(Api.API_BASE_URL_2+"gauss/api/vrc_ocr_sdk.json")
            .setHead("token",GarvoRixMax.token)
            .setHead("Content-Type","multipart/form-data")
            .addParameter("serviceName",serviceName)
            .addParameter("platformNo",platformNo)
            .addParameter("reqData",json)
            .addParameter("type",type)
            .addFile("image",image)
            .setCallBack(object : HttpClientUtils.OnRequestCallBack{
                override fun onError(errorMsg: String?) {
                    // The transport message in errorMsg is discarded, and the caller always gets
                    // code "0" with a fixed server-error text.
                    v?.onOcrError("0","服务器异常")

                }

                override fun onSuccess(json: String?) {
                    val ocrNoResultBean = Gson().fromJson(json, OcrNoResultBean::class.java)
                    if (ocrNoResultBean.success){
                        // A successful submission starts the result query at once with the number
                        // the server returned.
                        getOcrResult(ocrNoResultBean.data)
                    }else{
                        v?.onOcrError(ocrNoResultBean.error_code,ocrNoResultBean.message)
                    }
                }


            }).build()
        v?.addNetCall(httpURLBuild)
    }

        //根据申请编号，获取识别结果
    fun getOcrResult(no:String){
        val httpURLBuild = HttpClientUtils()
            .post(Api.API_BASE_URL_2+"gauss/vrc_ocr/finalResult.json")
            .setHead("token",GarvoRixMax.token)
            .addParameter("no",no)
            .addParameter("platformNo",GarvoRixMax.platformNo)
            .setCallBack(object : HttpClientUtils.OnRequestCallBack{
                override fun onSuccess(json: String?) {
                    val carOcrResult = Gson().fromJson(json, CarOcrResult::class.java)
                    if (carOcrResult.success){
                        // carOcrResult.data is serialized back to JSON and parsed as Data, which
                        // turns whatever shape Gson gave that field into the typed bean.
                        val data = Gson().fromJson(Gson().toJson(carOcrResult.data), Data::class.java)
                        v?.queryResultSuccess(data)
                    }else{
                        // A retry happens only when the string form of data exactly equals the
                        // pending message; any other failure ends the flow through onOcrError.
                        if (TextUtils.equals(carOcrResult.data?.toString(), "无效的编号或正在处理")){
                            //仍在处理中，3秒后重新查询
                            AppExecutors.getInstance().networkIO().execute(object : Runnable{
                                override fun run() {
                                    // The sleep runs on the networkIO executor, not the callback
                                    // thread, and each retry builds and registers a fresh request.
                                    Thread.sleep(3000)
                                    // No retry count is kept, so polling ends only when the server
                                    // answers differently or v is null.
                                    if (v != null) getOcrResult(no)
                                }
                            })
                        }else{
                            // error_code is converted with toString because onOcrError takes
                            // string codes.
                            v?.onOcrError(carOcrResult.error_code.toString(),carOcrResult.message)
                        }
                    }
                }

                override fun onError(errorMsg: String?) {
                    v?.onOcrError("0","服务器异常")

                }

            }).build()
        v?.addNetCall(httpURLBuild)
    }
}
