/*
 * Writes debug messages to Logcat under the fixed tag AndroidAutoSize.
 */
package com.garvorix.max_library.autosize.utils

import android.util.Log

object AutoSizeLog {
    private const val TAG = "AndroidAutoSize"

    fun d(message: String) {
        Log.d(TAG, message)
    }
}
