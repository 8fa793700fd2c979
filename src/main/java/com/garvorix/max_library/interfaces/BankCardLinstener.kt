/*
 * Single-method callback; implementers receive a String through onSuccess when invoked.
 */
package com.garvorix.max_library.interfaces

public interface BankCardLinstener {
    public fun onSuccess(data: String)
}
