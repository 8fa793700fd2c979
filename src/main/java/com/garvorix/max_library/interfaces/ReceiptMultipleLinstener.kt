/*
 * Callback with a lone onSuccess method taking a String parameter.
 */
package com.garvorix.max_library.interfaces

public interface ReceiptMultipleLinstener {
    public fun onSuccess(data: String)
}
