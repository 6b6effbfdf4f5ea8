/*
 * Base for Robolectric tests. Before each test it starts a PanelServer and points every Domain
 * address at it, clears saved settings, the shared config and the VPN flag, and calls
 * Bridge.reset. After each test it closes the server. The helpers drive the login screen and the
 * main screen it opens, and they poll the main looper until an asynchronous answer has been
 * handled.
 */
package com.github.kr328.clash

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import bridge.Bridge
import com.blankj.utilcode.util.SPUtils
import com.github.kr328.clash.remote.Broadcasts
import com.github.kr328.clash.utils.Domain
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.rocket.app.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import panel.PanelServer

/** Starts the panel-server stand-in and points the app at it; waits for the app's answers. */
@RunWith(RobolectricTestRunner::class)
abstract class Harness {
    lateinit var panel: PanelServer

    @Before
    fun startPanel() {
        panel = PanelServer()
        // BASE_URL stays empty until login sets it, and the saved lastServerUrl is cleared below.
        Domain.BASE_URL = ""
        Domain.INIT_URL = panel.base + "/init"
        Domain.BACKUP_INIT_URL = panel.base + "/backup-init"
        Domain.REGION_URL = panel.base + "/region"
        // The true argument clears with a commit, so no value from an earlier test is left.
        SPUtils.getInstance().clear(true)
        MainApplication.config = null
        Broadcasts.vpnRunning = false
        Bridge.reset()
    }

    @After
    fun stopPanel() = panel.close()

    /** Runs the main looper, 100 ms of its clock a step, until the condition holds (ten seconds at most). */
    fun waitFor(what: String = "condition", condition: () -> Boolean) {
        // The deadline is wall-clock time, while each step advances the looper's clock by 100 ms.
        // The short sleep gives network threads time to deliver their answers.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Waits for the next screen that the app starts and hands it back. */
    fun waitForStarted(): Intent {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        waitFor("a started activity") { app.peekNextStartedActivity() != null }
        // nextStartedActivity also removes the intent, so the next wait sees only a later start.
        return app.nextStartedActivity
    }

    /** Types the pair on the login screen and taps login. */
    fun login(username: String, password: String): LoginActivity {
        // Points getLoginUrl at the server directly instead of at a saved address.
        Domain.BASE_URL = panel.base
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etUsername).setText(username)
        login.findViewById<EditText>(R.id.etPassword).setText(password)
        login.findViewById<View>(R.id.btnLogin).performClick()
        return login
    }

    /** Logs in on the login screen and creates the main screen that it opens. */
    fun mainScreenAs(username: String, password: String): AccelerateActivity {
        login(username, password)
        // The intent from the login screen carries the userInfo extra into the new screen.
        return Robolectric.buildActivity(AccelerateActivity::class.java, waitForStarted()).setup().get()
    }

    /** The text of the latest toast; utilcode's ToastUtils shows it in a view of its own. */
    fun latestToast(): String? =
        ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text?.toString()
}
