/*
 * Callback contract with one method, onSuccess, delivering a String value.
 */
package com.garvorix.max_library.interfaces

public interface BankLinstener {
    public fun onSuccess(data: String)
}
