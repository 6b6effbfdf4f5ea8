/*
 * Drives the login screen through the shared Harness. A correct pair must start AccelerateActivity
 * carrying the user's info, save the username, password and cookie key in SPUtils, and close the
 * screen. A refused or unparseable answer must leave the screen open with a toast and nothing
 * saved.
 */
package com.github.kr328.clash

import android.view.View
import com.blankj.utilcode.util.SPUtils
import com.github.kr328.clash.model.UserInfo
import com.rocket.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class LoginActivityTest : Harness() {
    @Test
    fun goodPairOpensTheMainScreenAndIsSaved() {
        val login = login("alice", "alice123")
        val intent = waitForStarted()
        assertEquals(AccelerateActivity::class.java.name, intent.component!!.className)
        assertEquals("alice", (intent.getSerializableExtra("userInfo") as UserInfo).username)
        assertEquals("alice", SPUtils.getInstance().getString("username"))
        assertEquals("alice123", SPUtils.getInstance().getString("password"))
        assertEquals("k-alice", SPUtils.getInstance().getString("cookie_key"))
        // The finish is polled rather than asserted, so it may land after the start request has
        // already been seen.
        waitFor("the login screen to close") { login.isFinishing }
    }

    @Test
    fun refusedOrUnreadableLoginStaysOnTheScreen() {
        val login = login("alice", "nope")
        waitFor("the refusal") { latestToast() == "用户名或密码错误" }
        assertFalse(login.isFinishing)
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity())
        assertEquals("", SPUtils.getInstance().getString("username"))

        // Making the panel answer with markup turns the same click into a parse failure, which the
        // screen reports as the network error rather than as the refusal.
        panel.loginAnswer = "<html>"
        login.findViewById<View>(R.id.btnLogin).performClick()
        waitFor("the network error") { latestToast() == "网络错误，请稍后重试" }
        assertFalse(login.isFinishing)
    }
}
