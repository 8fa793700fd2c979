/*
 * Sends a bank card image to the bankcard_ocr service for BankCardActivity: getCardData shows
 * loading, posts a multipart request carrying the file and JSON request data, and on reply stops
 * loading and hands the activity either the card data as JSON or an error message.
 */
package com.garvorix.max_library.bank_card

import com.google.gson.Gson
import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.idcard.IdcardReqDataBean
import com.garvorix.max_library.net.Api
import com.garvorix.max_library.util.HttpClientUtils
import java.io.File

class PBankCardActivity : BaseActivityP<BankCardActivity>(){

    fun getCardData(imgPath: String){
        v.showLoading()
        val url = Api.API_BASE_URL_2 + "gauss/api/bankcard_ocr.json"
        // reqData holds outside_no and the current epoch milliseconds as a string, serialized with
        // Gson.
        val reqDataBean=IdcardReqDataBean(GarvoRixMax.outside_no, System.currentTimeMillis().toString(),"")
        HttpClientUtils().post(url)
                .setHead("Content-Type","multipart/form-data")
                .setHead("token",GarvoRixMax.gaussToken)
                .addFile("image",File(imgPath))
                .addParameter("reqData",Gson().toJson(reqDataBean))
                .addParameter("serviceName","bankcard_ocr")
                .addParameter("platformNo",GarvoRixMax.platformNo)
                .setCallBack(object : HttpClientUtils.OnRequestCallBack{
                    override fun onError(errorMsg: String) {
                        v?.stopLoading()
                        v?.onErrorMsg(errorMsg)
                    }

                    override fun onSuccess(json: String) {
                        v?.stopLoading()
                        v?.stopLoading()
                        val bean=Gson().fromJson(json, BankCardBean::class.java)
                        if (bean.success){
                            // The local image path is added to the returned data so the activity
                            // receives the recognized fields together with their source file.
                            bean.data.imgPath=imgPath
                            v?.onSuccerData(Gson().toJson(bean.data))
                        }else{
                            v?.onErrorMsg(bean.message)
                        }
                    }
                }).build()
    }

}
