/*
 * Interface with one callback, onSuccess, carrying String data to implementers.
 */
package com.garvorix.max_library.interfaces

public interface ReceiptLinstener {
    public fun onSuccess(data: String)
}
