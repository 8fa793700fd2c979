/*
 * Checks permissions on one shared instance and requests only the missing ones. The stored
 * callback fires once, when the activity forwards a result with request code 100.
 */
package com.garvorix.max_library.util

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * 运行时权限: 未授权的权限向系统申请, 结果由 Activity 的 onRequestPermissionsResult 交回这里
 */
class PermissionsUtils private constructor() {
    private val requestCode = 100
    private var permissionsResult: IPermissionsResult? = null

    fun chekPermissions(context: Activity, permissions: Array<out String>, result: IPermissionsResult) {
        val denied = permissions.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        // When every permission is already granted, passPermissons runs at once and nothing is
        // stored.
        if (denied.isEmpty()) {
            result.passPermissons()
            return
        }
        // Only one pending callback is kept; a second request before the answer replaces the
        // first.
        permissionsResult = result
        ActivityCompat.requestPermissions(context, denied.toTypedArray(), requestCode)
    }

    fun onRequestPermissionsResult(context: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != this.requestCode) return
        val result = permissionsResult ?: return
        // Cleared before the callback runs, so a repeated or foreign result cannot fire it twice.
        permissionsResult = null
        // An empty grantResults, which occurs when the request is interrupted, counts as denied.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            result.passPermissons()
        } else {
            result.forbitPermissons()
        }
    }

    interface IPermissionsResult {
        fun passPermissons()
        fun forbitPermissons()
    }

    companion object {
        private val instance = PermissionsUtils()

        fun getInstance(): PermissionsUtils = instance
    }
}
