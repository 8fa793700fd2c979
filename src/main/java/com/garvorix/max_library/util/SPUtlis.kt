/*
 * Keeps string values in the private preferences file "share_data"; getPlatformNo returns the key
 * to use, not a stored value.
 */
package com.garvorix.max_library.util

import android.content.Context

/**
 * SharedPreferences(文件 share_data) 存取
 */
class SPUtlis {
    companion object {
        private const val FILE_NAME = "share_data"

        /** 平台编号的 key */
        fun getPlatformNo(): String = "platformNo"

        fun put(context: Context, key: String, value: String) {
            // apply() updates the in-memory values at once and writes to disk in the background.
            context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply()
        }

        fun getString(context: Context?, key: String, defValue: String): String {
            return context!!.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getString(key, defValue) ?: defValue
        }
    }
}
