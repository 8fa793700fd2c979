/*
 * A token reply: success flag plus data.token, empty until set.
 */
package com.garvorix.maxproject.home

/**
 * 获取token的返回
 */
class TokenBean {
    var success = false
    var data = TokenDataBean()

    class TokenDataBean {
        var token: String = ""
    }
}
