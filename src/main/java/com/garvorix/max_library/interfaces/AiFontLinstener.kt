/*
 * Declares the callback that receives a result string on success.
 */
package com.garvorix.max_library.interfaces

/**
 * @Description:成功回调
 */
interface AiFontLinstener {
    fun onSuccess(data: String)
}
