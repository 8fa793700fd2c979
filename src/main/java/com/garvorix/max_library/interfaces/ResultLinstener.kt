/*
 * Reports an outcome: success with data, or an error code with a message.
 */
package com.garvorix.max_library.interfaces

/**
 * @Description:成功/失败回调（证件识别、活体检测、机动车登记证、身份认证）
 */
interface ResultLinstener {
    fun onSuccess(data: String?)
    fun onError(code: Int, msg: String?)
}
