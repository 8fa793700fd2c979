package com.garvorix.max_library.livecheck

/**
 * 实名认证请求参数 reqData
 */
class AuthReqDataBean(
    var outside_no: String?,
    // 请求时间戳
    var timestamp: String,
    // 人脸图片 base64
    var image: String?,
    var idCard: String,
    var name: String
)
