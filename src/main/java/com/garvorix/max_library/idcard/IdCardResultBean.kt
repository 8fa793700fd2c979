package com.garvorix.max_library.idcard

/**
 * 身份证识别(idcard_ocr_sdk)返回
 */
class IdCardResultBean(
    var success: Boolean = false,
    var message: String = "",
    var data: DataBean = DataBean()
)
