package com.garvorix.max_library.business_license

/**
 * 营业执照识别(bizlicense_ocr)返回
 */
class BusinessLicenseBean(
    var success: Boolean = false,
    var message: String = "",
    var data: BusinessLicenseDataBean = BusinessLicenseDataBean()
)

/**
 * 营业执照信息
 */
class BusinessLicenseDataBean(
    var regNum: String? = "",
    var name: String? = "",
    var type: String? = "",
    var address: String? = "",
    var person: String? = "",
    var capital: String? = "",
    var setDate: String? = "",
    var period: String? = "",
    var composingForm: String? = "",
    var business: String? = "",
    var imgPath: String? = ""
)
