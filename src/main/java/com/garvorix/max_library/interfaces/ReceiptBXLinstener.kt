/*
 * Listener declaring onSuccess, which gives implementers a String argument.
 */
package com.garvorix.max_library.interfaces

public interface ReceiptBXLinstener {
    public fun onSuccess(data: String)
}
