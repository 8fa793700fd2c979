/*
 * Hooks activity creation to call the listener's before and after adaptation callbacks back to
 * back, passing the activity as both target and activity; all other lifecycle events are ignored.
 */
package com.garvorix.max_library.autosize

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * 每个页面创建时即适配时机，在此前后通知 onAdaptListener
 */
class ActivityLifecycleCallbacksImpl(private val listener: onAdaptListener) : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        listener.onAdaptBefore(activity, activity)
        listener.onAdaptAfter(activity, activity)
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
