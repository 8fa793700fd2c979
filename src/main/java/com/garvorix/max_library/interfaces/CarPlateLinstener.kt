/*
 * Listener exposing onSuccess(data: String) as its one abstract method.
 */
package com.garvorix.max_library.interfaces

public interface CarPlateLinstener {
    public fun onSuccess(data: String)
}
