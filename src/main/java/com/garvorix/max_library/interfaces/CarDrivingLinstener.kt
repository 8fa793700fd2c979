/*
 * Callback interface whose only member, onSuccess, accepts a String argument.
 */
package com.garvorix.max_library.interfaces

public interface CarDrivingLinstener {
    public fun onSuccess(data: String)
}
