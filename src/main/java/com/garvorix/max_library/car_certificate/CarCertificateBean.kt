package com.garvorix.max_library.car_certificate

/**
 * 合格证识别(vehicle_certificate_ocr)返回
 */
class CarCertificateBean(
    var success: Boolean = false,
    var message: String = "",
    var data: CarCertificateDataBean = CarCertificateDataBean()
)

/**
 * 车辆合格证信息
 */
class CarCertificateDataBean(
    var certificationNo: String? = "",
    var certificateDate: String? = "",
    var carBrand: String? = "",
    var manufacturer: String? = "",
    var carName: String? = "",
    var carModel: String? = "",
    var vinNo: String? = "",
    var carColor: String? = "",
    var engineType: String? = "",
    var engineNo: String? = "",
    var fuelType: String? = "",
    var displacement: String? = "",
    var power: String? = "",
    var emissionStandard: String? = "",
    var tyreNum: String? = "",
    var wheelbase: String? = "",
    var axleNum: String? = "",
    var steeringType: String? = "",
    var totalWeight: String? = "",
    var saddleMass: String? = "",
    var limitPassenger: String? = "",
    var speedLimit: String? = "",
    var manufactureDate: String? = "",
    var imgPath: String? = ""
)
