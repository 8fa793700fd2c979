/*
 * Presenter for CardActivity that sends an image file to the business-card OCR service and reports
 * back to the view. It shows loading, posts the file as multipart form data, then stops loading
 * and hands the view either the card data as JSON or an error message.
 */
package com.garvorix.max_library.card

import com.google.gson.Gson
import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.idcard.IdcardReqDataBean
import com.garvorix.max_library.net.Api
import com.garvorix.max_library.util.HttpClientUtils
import java.io.File

class PCardActivity : BaseActivityP<CardActivity>() {
    fun getCardData(imgPath: String) {
        v.showLoading()
        val url = Api.API_BASE_URL_2 + "gauss/api/business_card_ocr_v2.json"
        // reqData is sent as JSON holding the outside number and the current time in milliseconds
        // as text.
        val idcardReqDataBean = IdcardReqDataBean(
            GarvoRixMax.outside_no,
            System.currentTimeMillis().toString(),
            ""
        )
        HttpClientUtils().post(url)
            .setHead("Content-Type", "multipart/form-data")
            .setHead("token", GarvoRixMax.gaussToken)
            .addFile("image", File(imgPath))
            .addParameter("reqData", Gson().toJson(idcardReqDataBean))
            .addParameter("serviceName", "business_card_ocr_v2")
            .addParameter("platformNo", GarvoRixMax.platformNo)
            .setCallBack(object : HttpClientUtils.OnRequestCallBack {
                override fun onSuccess(json: String) {
                    v?.stopLoading()
                    v?.stopLoading()
                    val cardBean = Gson().fromJson(json, CardBean::class.java)
                    if (cardBean.success) {
                        // The local file path is added, so the JSON the view receives also names
                        // the image the data came from.
                        cardBean.data.imgPath = imgPath
                        v?.onSuccerData(Gson().toJson(cardBean.data))
                    } else {
                        v?.onErrorMsg(cardBean.message)
                    }
                }

                override fun onError(errorMsg: String) {
                    v?.stopLoading()
                    v?.onErrorMsg(errorMsg)
                }
            }).build()
    }
}
