/*
 * Declares one callback, onSuccess, which passes a String to implementers.
 */
package com.garvorix.max_library.interfaces

public interface BusinessLicenseLinstener {
    public fun onSuccess(data: String)
}
