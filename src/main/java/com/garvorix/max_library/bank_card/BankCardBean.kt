package com.garvorix.max_library.bank_card

/**
 * 银行卡识别(bankcard_ocr)返回
 */
class BankCardBean(
    var success: Boolean = false,
    var message: String = "",
    var data: BankCardDataBean = BankCardDataBean()
)

/**
 * 银行卡信息
 */
class BankCardDataBean(
    var bank_name: String? = "",
    var card_no: String? = "",
    var valid_date: String? = "",
    var imgPath: String? = ""
)
