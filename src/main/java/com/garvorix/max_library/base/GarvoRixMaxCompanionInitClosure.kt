/*
 * Logs the class name of each target just before and just after autosize adapts it. The activity
 * argument is not used.
 */
package com.garvorix.max_library.base

import android.app.Activity
import com.garvorix.max_library.autosize.onAdaptListener
import com.garvorix.max_library.autosize.utils.AutoSizeLog
import java.util.Locale

/**
 * autosize 适配前后打印日志
 */
class GarvoRixMaxCompanionInitClosure : onAdaptListener{
    override fun onAdaptAfter(target: Any, activity: Activity) {
        // Locale.ENGLISH keeps the log text the same whatever the device locale.
        AutoSizeLog.d(String.format(Locale.ENGLISH, "%s onAdaptAfter!", target.javaClass.name))
    }

    override fun onAdaptBefore(target: Any, activity: Activity) {
        AutoSizeLog.d(String.format(Locale.ENGLISH, "%s onAdaptBefore!", target.javaClass.name))
    }
}
