package com.garvorix.max_library.idcard

/**
 * 身份证信息: 人像面 id_no/name/address/gender/race/birth, 国徽面 valid_date/issued_by
 */
class DataBean(
    var id_no: String? = "",
    var name: String? = "",
    var address: String? = "",
    var gender: String? = "",
    var race: String? = "",
    var birth: String? = "",
    var valid_date: String? = "",
    var issued_by: String? = ""
)
