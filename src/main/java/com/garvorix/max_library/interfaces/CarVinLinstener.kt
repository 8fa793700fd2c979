/*
 * Single-callback interface: implement onSuccess to receive a String value.
 */
package com.garvorix.max_library.interfaces

public interface CarVinLinstener {
    public fun onSuccess(data: String)
}
