/*
 * Authentication response: a success flag and message, with nested code and msg that default to
 * empty.
 */
package com.garvorix.max_library.livecheck

/**
 * 实名认证接口返回
 */
class AuthResultBean(
    var success: Boolean = false,
    var message: String = "",
    var data: DataBean = DataBean()
) {
    class DataBean(
        var code: String = "",
        var msg: String = ""
    )
}
