/*
 * Listener with a single onSuccess method that takes String data.
 */
package com.garvorix.max_library.interfaces

public interface CarCertificateLinstener {
    public fun onSuccess(data: String)
}
