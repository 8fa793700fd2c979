package com.garvorix.max_library.bank_receipt

/**
 * 银行回单识别结果
 */
class BankResBean(
    var RA: String? = "",
    var RB: String? = "",
    var RN: String? = "",
    var PA: String? = "",
    var PB: String? = "",
    var PN: String? = "",
    var M: String? = "",
    var D: String? = "",
    var N: String? = "",
    //回单图片地址
    var imgPath: String = ""
)
