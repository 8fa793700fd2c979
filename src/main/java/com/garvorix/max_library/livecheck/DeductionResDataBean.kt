package com.garvorix.max_library.livecheck

/**
 * 扣费接口返回
 */
class DeductionResDataBean(
    var success: Boolean = false,
    var message: String = ""
)
