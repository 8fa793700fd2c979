/*
 * Checks LoginActivity's login button: admin/admin starts GarvoRixMainActivity and finishes the
 * login screen, while an empty field or a wrong pair shows a toast and starts nothing.
 */
package com.garvorix.maxproject.activity

import android.widget.Button
import android.widget.EditText
import com.garvorix.maxproject.R
import com.garvorix.maxproject.home.GarvoRixMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own created and
     * resumed activity.
     */
    private val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun login(user: String, password: String) {
        activity.findViewById<EditText>(R.id.et_username).setText(user)
        activity.findViewById<EditText>(R.id.et_password).setText(password)
        activity.findViewById<Button>(R.id.btn_login).performClick()
    }

    @Test
    fun adminOpensHome() {
        login("admin", "admin")
        assertEquals(GarvoRixMainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun emptyFieldOrWrongPairToastsAndStays() {
        // The user name is right here, so this toast shows that the empty-field check runs before
        // the pair is compared.
        login("admin", "")
        assertEquals("账号密码不能为空", ShadowToast.getTextOfLatestToast())
        login("admin", "wrong")
        assertEquals("账号或者密码不正确", ShadowToast.getTextOfLatestToast())
        // nextStartedActivity is null only if neither failed attempt started anything.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
