package com.garvorix.max_library.bean

/**
 * 驾驶证识别(drivinglicence_ocr)返回
 */
class DriverRestBean(
    var success: Boolean = false,
    var message: String = "",
    var data: DriverRestBeanData = DriverRestBeanData()
)

/**
 * 驾驶证信息, type: 0 正页 1 副页
 */
class DriverRestBeanData(
    var name: String? = "",
    var sex: String? = "",
    var nationality: String? = "",
    var address: String? = "",
    var dateOfBirth: String? = "",
    var dateOfFirstIssue: String? = "",
    var licenseClass: String? = "",
    var startDate: String? = "",
    var endDate: String? = "",
    var cardCode: String? = "",
    var archivesCode: String? = "",
    var record: String? = "",
    var imgPath: String? = "",
    var type: String? = ""
)
