package com.garvorix.max_library.idcard

/**
 * 识别接口的 reqData: 外部编号、时间戳、图片 base64(上传文件时为空)
 */
class IdcardReqDataBean(
    var outside_no: String = "",
    var timestamp: String = "",
    var image: String = ""
)
