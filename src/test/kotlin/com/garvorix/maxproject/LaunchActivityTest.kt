/*
 * Checks that LaunchActivity shows a countdown label in tv_time and, once its time has run out,
 * starts LoginActivity.
 */
package com.garvorix.maxproject

import android.widget.TextView
import com.garvorix.maxproject.activity.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {
    @Test
    fun countsDownAndOpensLogin() {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        // The digit class accepts either of two counts, since the label may show either one right
        // after setup().
        assertTrue(activity.findViewById<TextView>(R.id.tv_time).text.matches(Regex("剩余时间[23]秒")))
        // Idling the main looper for four virtual seconds runs every task due in that time, which
        // is enough for the countdown to end.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
