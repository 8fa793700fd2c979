/*
 * Carries the outcome of one invoice run: recognized items, the image path, status strings, a
 * result code defaulting to 200, error text and the upload id.
 */
package com.garvorix.max_library.receipt_bx

/**
 * 发票识别、核验、上传后的结果
 * code 200 成功, 201 识别失败, 202 核验服务异常, 203 上传失败
 */
class ReceiptBXResultBean(
    var result: List<ResultBean> = ArrayList(),
    var imgPath: String? = "",
    var inv_status: String? = "",
    var chaeck_receipt_state: String? = "",
    var code: Int = 200,
    var errorMrsage: String = "",
    var upLoadId: String = ""
) {
    /**
     * Each recognized item has a type and its details; amounts default to empty strings rather
     * than null.
     */
    class ResultBean(
        var type: String? = "",
        var details: DetailsBean = DetailsBean()
    ) {
        class DetailsBean(
            var number: String? = "",
            var code: String? = "",
            var check_code: String? = "",
            var pretax_amount: String = "",
            var total: String = "",
            var date: String? = ""
        )
    }
}
