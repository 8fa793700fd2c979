package com.garvorix.max_library.carverify

/**
 * 识别申请返回, data 为申请编号
 */
class OcrNoResultBean(
    var success: Boolean = false,
    var data: String = "",
    var error_code: String = "",
    var message: String = ""
)
