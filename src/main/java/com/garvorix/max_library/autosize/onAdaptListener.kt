/*
 * Callbacks invoked just before and after an activity is adapted, with its target.
 */
package com.garvorix.max_library.autosize

import android.app.Activity

/**
 * 页面适配前后的监听
 */
interface onAdaptListener {
    fun onAdaptBefore(target: Any, activity: Activity)
    fun onAdaptAfter(target: Any, activity: Activity)
}
