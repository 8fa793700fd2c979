/*
 * Holds the SDK's process-wide state in companion fields: the application, tokens, platform
 * numbers and one result listener per feature, which other classes read directly. init must run
 * first, because StartUtlis navigation without a context and Uri uploads in HttpURLBuild
 * dereference application with !!. initToken stores credentials and then starts an asynchronous
 * model-list request. The update functions only overwrite the stored values.
 */
package com.garvorix.max_library.base

import android.app.Application
import com.garvorix.max_library.autosize.ActivityLifecycleCallbacksImpl
import com.garvorix.max_library.common.route.StartUtlis
import com.garvorix.max_library.idverifyFromh5.IdInputInfoActivity
import com.garvorix.max_library.interfaces.AiFontLinstener
import com.garvorix.max_library.interfaces.BankCardLinstener
import com.garvorix.max_library.interfaces.BankLinstener
import com.garvorix.max_library.interfaces.BusinessLicenseLinstener
import com.garvorix.max_library.interfaces.CarCertificateLinstener
import com.garvorix.max_library.interfaces.CarDriverLinstener
import com.garvorix.max_library.interfaces.CarDrivingLinstener
import com.garvorix.max_library.interfaces.CarPlateLinstener
import com.garvorix.max_library.interfaces.CarVinLinstener
import com.garvorix.max_library.interfaces.CardLinstener
import com.garvorix.max_library.interfaces.ReceiptBXLinstener
import com.garvorix.max_library.interfaces.ReceiptLinstener
import com.garvorix.max_library.interfaces.ReceiptMultipleLinstener
import com.garvorix.max_library.interfaces.ResultLinstener
import com.garvorix.max_library.net.Api
import com.garvorix.max_library.util.HttpClientUtils

/**
 * SDK 入口：初始化、token、平台编号和各功能的结果回调
 */
class GarvoRixMax {
    companion object {
        @JvmField
        var application: Application? = null
        @JvmField
        var token: String = ""
        @JvmField
        var gaussToken: String = ""
        @JvmField
        var platformNo: String = ""
        @JvmField
        var outside_no: String = ""

        // 各功能的结果回调
        @JvmField
        var idcard: ResultLinstener? = null
        @JvmField
        var liveListener: ResultLinstener? = null
        @JvmField
        var MVRC: ResultLinstener? = null
        @JvmField
        var authentication: ResultLinstener? = null
        @JvmField
        var cardLinstener: CardLinstener? = null
        @JvmField
        var bankCardLinstener: BankCardLinstener? = null
        @JvmField
        var bankOcrLinstener: BankLinstener? = null
        @JvmField
        var businessLicenseLinstener: BusinessLicenseLinstener? = null
        @JvmField
        var carCertificateLinstener: CarCertificateLinstener? = null
        @JvmField
        var carDriver: CarDriverLinstener? = null
        @JvmField
        var carDriving: CarDrivingLinstener? = null
        @JvmField
        var carPlateLinstener: CarPlateLinstener? = null
        @JvmField
        var carVinLinstener: CarVinLinstener? = null
        @JvmField
        var receiptLinstener: ReceiptLinstener? = null
        @JvmField
        var receiptBXLinstener: ReceiptBXLinstener? = null
        @JvmField
        var receiptMultipleLinstener: ReceiptMultipleLinstener? = null
        @JvmField
        var aiFountImgLinstener: AiFontLinstener? = null

        fun init(application: Application) {
            this.application = application
            // Only activities created after this registration are seen, and calling init twice
            // registers a second set of callbacks.
            application.registerActivityLifecycleCallbacks(ActivityLifecycleCallbacksImpl(GarvoRixMaxCompanionInitClosure()))
        }

        /**
         * 保存 token 和平台编号，并获取模型列表下载模型
         */
        fun initToken(token: String, platformNo: String) {
            this.token = token
            this.platformNo = platformNo
            // The request runs on the networkIO pool and its callback is posted to the main
            // thread, so initToken returns before the model list arrives.
            HttpClientUtils()
                .post(Api.getAPI_BASE_URL_2() + "gauss/sdk/getModel.json")
                .setHead("token", token)
                .setCallBack(GarvoRixMaxCompanionInitTokenClosure())
                .build()
        }

        /**
         * Changes only the stored token; unlike initToken, it repeats no request.
         */
        fun updateToken(token: String) {
            this.token = token
        }

        fun updateGaussToken(token: String) {
            gaussToken = token
        }

        fun upPlatformNo(platformNo: String) {
            this.platformNo = platformNo
        }

        fun getToken(): String = token

        fun getPlatformNo(): String = platformNo

        fun getMVRC(): ResultLinstener? = MVRC

        fun getBankOcrLinstener(): BankLinstener? = bankOcrLinstener

        fun setBankOcr(listener: BankLinstener) {
            bankOcrLinstener = listener
        }

        /**
         * 重新开始身份认证
         */
        fun startIdVerify() {
            // No context is passed, so the application context starts the activity in a new task.
            StartUtlis.build(IdInputInfoActivity::class.java).navigation()
        }
    }
}
