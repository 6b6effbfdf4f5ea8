package com.github.kr328.clash

import android.widget.EditText
import com.blankj.utilcode.util.SPUtils
import com.github.kr328.clash.model.UserInfo
import com.github.kr328.clash.utils.Domain
import com.rocket.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class LoginActivityTest : Harness() {
    private fun login(username: String, password: String): LoginActivity {
        Domain.BASE_URL = panel.base
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etUsername).setText(username)
        login.findViewById<EditText>(R.id.etPassword).setText(password)
        login.findViewById<android.view.View>(R.id.btnLogin).performClick()
        return login
    }

    @Test
    fun goodPairOpensTheMainScreenAndIsSaved() {
        val login = login("alice", "alice123")
        val intent = waitForStarted()
        assertEquals(AccelerateActivity::class.java.name, intent.component!!.className)
        assertEquals("alice", (intent.getSerializableExtra("userInfo") as UserInfo).username)
        assertEquals("alice", SPUtils.getInstance().getString("username"))
        assertEquals("alice123", SPUtils.getInstance().getString("password"))
        assertEquals("k-alice", SPUtils.getInstance().getString("cookie_key"))
        waitFor("the login screen to close") { login.isFinishing }
    }

    @Test
    fun wrongPasswordStaysAndShowsTheServersInfo() {
        val login = login("alice", "nope")
        waitFor("the refusal") { latestToast() == "用户名或密码错误" }
        assertFalse(login.isFinishing)
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity())
        assertEquals("", SPUtils.getInstance().getString("username"))
    }
}
