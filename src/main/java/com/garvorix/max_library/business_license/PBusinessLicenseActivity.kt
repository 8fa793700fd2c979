/*
 * Presenter that uploads a business license image for recognition and reports back to its
 * BusinessLicenseActivity view. getCardData shows loading and posts a multipart request with
 * service and platform fields, a JSON reqData built from outside_no and the current time in
 * milliseconds, and the image file. The callback hides loading, then either forwards the parsed
 * data as JSON or passes on an error message.
 */
package com.garvorix.max_library.business_license

import com.google.gson.Gson
import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.idcard.IdcardReqDataBean
import com.garvorix.max_library.net.Api
import com.garvorix.max_library.util.HttpClientUtils
import java.io.File

class PBusinessLicenseActivity: BaseActivityP<BusinessLicenseActivity>() {

    fun getCardData(imgPath:String){
        v.showLoading()
        val url = Api.API_BASE_URL_2+"gauss/api/bizlicense_ocr.json"
        val reqDataBean = IdcardReqDataBean(GarvoRixMax.outside_no, System.currentTimeMillis().toString(),"")
        HttpClientUtils().post(url)
        .setHead("Content-Type", "multipart/form-data")
        .setHead("token",GarvoRixMax.gaussToken)
        .addParameter("serviceName", "bizlicense_ocr")
        .addParameter("platformNo", GarvoRixMax.platformNo)
        .addParameter("reqData", Gson().toJson(reqDataBean))
        .addFile("image", File(imgPath))
        .setCallBack(object: HttpClientUtils.OnRequestCallBack{
            override fun onSuccess(json: String) {
                v?.stopLoading()
                v?.stopLoading()
                val cardBean = Gson().fromJson(json,BusinessLicenseBean::class.java)
                if (cardBean.success){
                    // imgPath is written onto data before it is serialized again, so the view
                    // receives the local image path along with the recognized fields.
                    cardBean.data.imgPath = imgPath
                    v?.onSuccerData(Gson().toJson(cardBean.data))
                }else{
                    v?.onErrorMsg(cardBean.message)
                }

            }

            override fun onError(errorMsg: String) {
                v?.stopLoading()
                v?.onErrorMsg(errorMsg)
            }
        })
        .build()
    }



}
