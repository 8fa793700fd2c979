package com.garvorix.max_library.car_plate

/**
 * 车牌识别(license_plate_ocr_sdk)返回
 */
class PlateBean(
    var success: Boolean = false,
    var error_code: String = "",
    var message: String = "",
    var data: PlateDataBean = PlateDataBean()
)

/**
 * 车牌号码和颜色
 */
class PlateDataBean(
    var number: String? = "",
    var color: String? = ""
)
