/*
 * Moves a view down its parent forever at constant speed. Y goes from 0 to one parent height while
 * X stays put, then the motion restarts at the top.
 */
package com.garvorix.max_library.util

import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation

/**
 * 动画
 */
object AnimationUtils {

    /**
     * 扫描线在父布局内从上到下循环移动
     * @param duration 一次扫描的时长(毫秒)
     */
    fun startScanAnimation(view: View, duration: Long): Animation {
        val animation = TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
            Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1f
        )
        // With 2000 ms on a 400 px tall parent, the line moves 200 px per second. Callers cancel
        // it through the returned Animation.
        animation.duration = duration
        animation.repeatCount = Animation.INFINITE
        animation.repeatMode = Animation.RESTART
        animation.interpolator = LinearInterpolator()
        view.startAnimation(animation)
        return animation
    }
}
