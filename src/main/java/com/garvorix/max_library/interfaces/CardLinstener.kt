/*
 * Callback type with one onSuccess method receiving String data.
 */
package com.garvorix.max_library.interfaces

public interface CardLinstener {
    public fun onSuccess(data: String)
}
