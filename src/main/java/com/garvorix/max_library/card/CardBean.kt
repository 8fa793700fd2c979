package com.garvorix.max_library.card

/**
 * 名片识别(business_card_ocr_v2)返回
 */
class CardBean(
    var success: Boolean = false,
    var message: String = "",
    var data: CardDataBean = CardDataBean()
)

/**
 * 名片信息, 除姓名外每项可有多条
 */
class CardDataBean(
    var name: String? = "",
    var company: List<String> = emptyList(),
    var department: List<String> = emptyList(),
    var title: List<String> = emptyList(),
    var tel_cell: List<String> = emptyList(),
    var tel_work: List<String> = emptyList(),
    var addr: List<String> = emptyList(),
    var email: List<String> = emptyList(),
    var imgPath: String? = ""
)
