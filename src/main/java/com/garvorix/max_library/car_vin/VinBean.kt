package com.garvorix.max_library.car_vin

/**
 * VIN码识别(vin_code_ocr_sdk)返回
 */
class VinBean(
    var success: Boolean = false,
    var error_code: String = "",
    var message: String = "",
    var data: VinDataBean = VinDataBean()
)

/**
 * VIN码
 */
class VinDataBean(
    var code: String? = ""
)
