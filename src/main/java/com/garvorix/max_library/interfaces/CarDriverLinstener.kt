/*
 * One-method listener; callers pass a String to onSuccess to notify.
 */
package com.garvorix.max_library.interfaces

public interface CarDriverLinstener {
    public fun onSuccess(data: String)
}
