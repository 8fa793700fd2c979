/*
 * Every field has a default, so a new instance is unsuccessful with empty strings; recognized
 * content sits in data.res.
 */
package com.garvorix.max_library.bank_receipt

/**
 * 银行回单识别接口返回
 */
class BankReciptBean(
    var success: Boolean = false,
    var error_code: String = "",
    var message: String = "",
    var data: DataBean = DataBean()
) {
    class DataBean(
        var flag: Boolean = false,
        var code: String = "",
        var msg: String = "",
        var res: BankResBean = BankResBean()
    )
}
