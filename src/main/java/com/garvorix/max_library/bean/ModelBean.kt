package com.garvorix.max_library.bean

/**
 * 模型列表接口(gauss/sdk/getModel.json)返回
 */
class ModelBean(
    var success: Boolean = false,
    var message: String = "",
    var data: List<ModelDataBean> = emptyList()
)

/**
 * 单个模型: 编号、下载地址、版本
 */
class ModelDataBean(
    var modelCode: String = "",
    var url: String = "",
    var version: String = ""
)
