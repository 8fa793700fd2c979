/*
 * Builds one Intent for a target activity, collects extras into it, and starts it; each builder
 * owns its own Intent.
 */
package com.garvorix.max_library.common.route

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.garvorix.max_library.base.GarvoRixMax

/**
 * 页面跳转: StartUtlis.build(目标Activity).putString(..).navigation()
 */
class StartUtlis private constructor(private val cls: Class<*>) {
    private val intent = Intent()

    fun putString(key: String, value: String?): StartUtlis {
        intent.putExtra(key, value)
        return this
    }

    fun putInt(key: String, value: Int): StartUtlis {
        intent.putExtra(key, value)
        return this
    }

    /**
     * 打开页面, 不传 context 时用 Application 启动
     */
    fun navigation(context: Context = GarvoRixMax.application!!) {
        intent.setClass(context, cls)
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK; without
        // it, startActivity throws.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    companion object {
        fun build(cls: Class<*>): StartUtlis = StartUtlis(cls)
    }
}
