package com.garvorix.max_library.bean

/**
 * 行驶证识别(vehicle_ocr_sdk)返回
 */
class DrivingRestBean(
    var success: Boolean = false,
    var message: String = "",
    var data: DrivingRestBeanData = DrivingRestBeanData()
)

/**
 * 行驶证信息, config_str: face 正页 back 副页
 */
class DrivingRestBeanData(
    var owner: String? = "",
    var plate_num: String? = "",
    var vehicle_type: String? = "",
    var addr: String? = "",
    var use_character: String? = "",
    var model: String? = "",
    var vin: String? = "",
    var engine_num: String? = "",
    var register_date: String? = "",
    var issue_date: String? = "",
    var appproved_passenger_capacity: String? = "",
    var approved_load: String? = "",
    var file_no: String? = "",
    var gross_mass: String? = "",
    var inspection_record: String? = "",
    var overall_dimension: String? = "",
    var traction_mass: String? = "",
    var unladen_mass: String? = "",
    var imgPath: String? = "",
    var config_str: String? = ""
)
