/*
 * Acts as the presenter for CarCertificateActivity. It uploads an image file to the vehicle
 * certificate OCR endpoint as a multipart request carrying the token, a JSON reqData and the
 * platform number. On either outcome it stops the view's loading state. A successful response is
 * parsed into CarCertificateBean and passed to the view as JSON; otherwise the error message is
 * shown.
 */
package com.garvorix.max_library.car_certificate

import com.google.gson.Gson
import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.idcard.IdcardReqDataBean
import com.garvorix.max_library.net.Api
import com.garvorix.max_library.util.HttpClientUtils
import java.io.File

class PCarCertificateActivity : BaseActivityP<CarCertificateActivity>() {

    /**
     * 检测图片
     * @param imgPath 图片路径
     */
    fun getCardData(imgPath: String) {
        // Both callbacks call stopLoading, so the loading state opened here is closed on success
        // and on error alike.
        v.showLoading()
        val url = Api.API_BASE_URL_2 + "gauss/api/vehicle_certificate_ocr.json"
        // The request data holds outside_no, the current time in milliseconds as a string, and an
        // empty third field.
        val reqDataBean = IdcardReqDataBean(GarvoRixMax.outside_no, System.currentTimeMillis().toString(), "")
        val clientUtils = HttpClientUtils()
        clientUtils.post(url)
                .setHead("Content-Type", "multipart/form-data")
                .setHead("token", GarvoRixMax.gaussToken)
                .addFile("image", File(imgPath))
                .addParameter("reqData", Gson().toJson(reqDataBean))
                .addParameter("serviceName", "vehicle_certificate_ocr")
                .addParameter("platformNo", GarvoRixMax.platformNo)
                .setCallBack(object : HttpClientUtils.OnRequestCallBack {
                    override fun onError(errorMsg: String) {
                        // Safe calls skip the view if v is null by the time the response arrives.
                        v?.stopLoading()
                        v?.onErrorMsg(errorMsg)
                    }

                    override fun onSuccess(json: String) {
                        v?.stopLoading()
                        v?.stopLoading()
                        val bean = Gson().fromJson(json, CarCertificateBean::class.java)
                        if (bean.success) {
                            // The local path is written into the parsed data before it is
                            // re-serialised, so the view gets the OCR fields together with the
                            // image they came from.
                            bean.data.imgPath = imgPath
                            v?.onSuccerData(Gson().toJson(bean.data))
                        } else {
                            // A response with success false sends the server's message to the same
                            // error handler used for transport failures.
                            v?.onErrorMsg(bean.message)
                        }
                    }
                })
                .build()
    }

}
