/*
 * Launches SplashActivity from the package's launch intent and follows what it does next. It shows
 * version text, shows and links a saved start image, loads the init address and config, logs in
 * with saved credentials or opens login, and falls back through the backup and last saved URLs. In
 * the china-mainland region it marks the app unavailable and exits. launch only creates the
 * activity; each test polls for the posted and network work that follows.
 */
package com.github.kr328.clash

import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.SPUtils
import com.github.kr328.clash.model.UserInfo
import com.github.kr328.clash.utils.Domain
import com.rocket.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SplashActivityTest : Harness() {
    private fun launch(): SplashActivity {
        // Using the launcher intent also checks that SplashActivity is the package's launch entry.
        val intent = RuntimeEnvironment.getApplication().packageManager.getLaunchIntentForPackage("com.rocket.app")!!
        return Robolectric.buildActivity(SplashActivity::class.java, intent).create().get()
    }

    @Test
    fun startsAsTheLauncherWithVersionAndInitializingWord() {
        val splash = launch()
        assertEquals("v1.0.0", splash.findViewById<TextView>(R.id.tvVersion).text.toString())
        assertEquals(splash.getString(R.string.initializing), splash.findViewById<TextView>(R.id.tvSkip).text.toString())
    }

    @Test
    fun savedStartImageShowsAndOpensItsLink() {
        SPUtils.getInstance().put("startImgUrl", panel.base + "/start.png")
        SPUtils.getInstance().put("startImgLinkUrl", panel.base + "/user/shop")
        val image = launch().findViewById<ImageView>(R.id.ivSplash)
        // The image loads asynchronously, so the click waits for a drawable. The click opens the
        // saved link as intent data.
        waitFor("the start image") { image.drawable != null }
        image.performClick()
        assertEquals(panel.base + "/user/shop", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
    }

    @Test
    fun withoutSavedAccountLoadsConfigAndOpensLogin() {
        val splash = launch()
        assertEquals(LoginActivity::class.java.name, waitForStarted().component!!.className)
        assertTrue(splash.isFinishing)
        // The panel's init answer becomes BASE_URL and is saved as lastServerUrl, which the
        // fallback test uses later.
        assertEquals(panel.base, Domain.BASE_URL)
        assertEquals(panel.base, SPUtils.getInstance().getString("lastServerUrl"))
        assertEquals("黄金会员", MainApplication.config!!.getAsJsonObject("levelDesc")["l2"].asString)
    }

    @Test
    fun savedAccountLogsInToTheMainScreen() {
        SPUtils.getInstance().put("username", "alice")
        SPUtils.getInstance().put("password", "alice123")
        launch()
        val intent = waitForStarted()
        assertEquals(AccelerateActivity::class.java.name, intent.component!!.className)
        assertEquals("alice", (intent.getSerializableExtra("userInfo") as UserInfo).username)
        assertEquals("登录成功", latestToast())
    }

    @Test
    fun refusedOrUnreadableLoginOpensLogin() {
        SPUtils.getInstance().put("username", "alice")
        SPUtils.getInstance().put("password", "wrong")
        launch()
        assertEquals(LoginActivity::class.java.name, waitForStarted().component!!.className)
        assertEquals("用户名或密码错误", latestToast())
        // An empty answer and a markup answer both count as unreadable. Each gives the network
        // error toast rather than the refusal, and each still ends on login.
        for (answer in listOf("", "<html>")) {
            panel.loginAnswer = answer
            launch()
            assertEquals(LoginActivity::class.java.name, waitForStarted().component!!.className)
            assertEquals("网络错误，请稍后重试", latestToast())
        }
    }

    @Test
    fun failedInitFallsBackToBackupThenLastUrlThenError() {
        // A missing init URL falls back to the backup. With the backup also missing, the
        // lastServerUrl saved by that first pass is used. Once preferences are cleared, nothing is
        // left, so an error dialog shows and no screen starts.
        Domain.INIT_URL = panel.base + "/missing"
        launch()
        waitFor("base url from the backup") { Domain.BASE_URL == panel.base }
        waitForStarted()

        Domain.BASE_URL = ""
        Domain.BACKUP_INIT_URL = panel.base + "/missing"
        launch()
        waitFor("the last saved url") { Domain.BASE_URL == panel.base }
        waitForStarted()

        SPUtils.getInstance().clear(true)
        Domain.BASE_URL = ""
        val splash = launch()
        waitFor("the init error dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity())
        assertFalse(splash.isFinishing)
    }

    @Test
    fun chinaRegionMarksTheAppUnavailableAndExits() {
        panel.region = "china-mainland"
        val security = System.getSecurityManager()
        // System.exit becomes an exception so the JVM keeps running, and checkPermission allows
        // everything else.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            val splash = launch()
            // The poll cannot succeed on its own, so the exception that ends it must be the exit
            // call with code 0.
            val exit = runCatching { waitFor("the exit call") { false } }.exceptionOrNull()
            assertEquals("exit 0", exit?.message)
            assertFalse(SPUtils.getInstance().getBoolean("isAvailable", true))
            assertTrue(splash.isFinishing)
        } finally {
            // The old manager is restored even when an assertion fails.
            System.setSecurityManager(security)
        }
        // The unavailable flag saved above makes the next launch finish at once.
        val again = launch()
        assertTrue(again.isFinishing)
    }
}
