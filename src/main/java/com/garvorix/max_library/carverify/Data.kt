package com.garvorix.max_library.carverify

/**
 * 机动车登记证书识别结果
 */
class Data(
    var res: Res? = null,
    //证书图片地址
    var imgPath: String = ""
)
