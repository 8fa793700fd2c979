/*
 * Walks the app's start path under Robolectric and prints each screen instead of asserting.
 * LaunchActivity's countdown starts login, and admin/admin opens whatever screen the login intent
 * names. Once the home start's token arrives, the labels of the home entries are printed.
 */
package com.garvorix.maxproject

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.maxproject.activity.LoginActivity
import com.garvorix.testsupport.standIn
import com.garvorix.testsupport.waitUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The program's start under Robolectric, against the stand-in server: launch, log in, reach the home screen. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    private fun show(activity: Activity) = println("screen: " + activity.javaClass.simpleName)

    @Test
    fun start() {
        // Must run before any activity is built, so that Api's base URLs point at the local server
        // that the home start calls.
        println("stand-in server: " + standIn())
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        show(launch)
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(launch).nextStartedActivity).setup().get()
        show(login)
        login.findViewById<EditText>(R.id.et_username).setText("admin")
        login.findViewById<EditText>(R.id.et_password).setText("admin")
        login.findViewById<Button>(R.id.btn_login).performClick()
        // The next screen is loaded by the class name that the login intent carries, rather than
        // being named here.
        val home = Robolectric.buildActivity(Class.forName(shadowOf(login).nextStartedActivity.component!!.className) as Class<Activity>).setup().get()
        show(home)
        waitUntil { GarvoRixMax.token.isNotEmpty() }
        println("token: " + GarvoRixMax.token)
        val entries = home.findViewById<LinearLayout>(R.id.ll_entries)
        // Every child of ll_entries is cast to Button, so a child of any other type would throw
        // here.
        println("entries: " + (0 until entries.childCount).joinToString { (entries.getChildAt(it) as Button).text })
    }
}
