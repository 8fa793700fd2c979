package com.garvorix.max_library.idverifyFromh5

/**
 * 获取完整参数url的返回, data 为url
 */
class ParamUrlBean(
    var success: Boolean = false,
    var msg: String = "",
    var data: String = ""
)
