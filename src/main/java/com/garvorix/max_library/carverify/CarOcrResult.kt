package com.garvorix.max_library.carverify

/**
 * 根据申请编号查询的识别结果, 成功时 data 为结果对象, 未完成时为提示文字
 */
class CarOcrResult(
    var success: Boolean = false,
    var data: Any? = null,
    var error_code: String? = "",
    var message: String = ""
)
