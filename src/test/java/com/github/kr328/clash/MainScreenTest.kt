/*
 * Exercises AccelerateActivity after a Harness login: the account labels and their refresh, the
 * notice and update dialogs with their once-a-day suppression, the drawer entries, the guide
 * overlay and logout. The private helpers read a label, click a view by its visible text, open the
 * drawer, press a dialog button, and wait for a dialog by title. Each helper either drains the
 * main looper or polls, so the work it posted has run before the next assertion.
 */
package com.github.kr328.clash

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import com.blankj.utilcode.util.SPUtils
import com.github.kr328.clash.remote.Broadcasts
import com.github.kr328.clash.service.ClashVpnService
import com.google.gson.JsonParser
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

class MainScreenTest : Harness() {
    /**
     * This is a getter, so each use shadows the application Robolectric provides at that moment.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Clicks the first view in the window whose text matches; first() throws on an empty list, so
     * a missing entry fails the test at that point.
     */
    private fun Activity.click(text: String) {
        val found = arrayListOf<View>()
        window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        found.first().performClick()
    }

    /** Taps the menu icon; the host has no frames to draw, so the test runs the drawer's slide. */
    private fun AccelerateActivity.openDrawer() = findViewById<DrawerLayout>(R.id.drawerLayout).also { drawer ->
        findViewById<View>(R.id.ivMenu).performClick()
        waitFor("the drawer") { drawer.computeScroll(); drawer.isDrawerOpen(android.view.Gravity.LEFT) }
    }

    private fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        // Idling runs whatever the button's handler posted, such as the next dialog or an activity
        // start, before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * Waits until the newest dialog is an AlertDialog whose title reads exactly the given text, so
     * any other dialog on top keeps it waiting.
     */
    private fun dialog(title: String): AlertDialog {
        waitFor("the $title dialog") {
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == title
        }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun accountLabels() {
        // The config is set before the screen opens so the level label can map l2 to its
        // description; bob's level has no entry and shows as the plain number 3.
        MainApplication.config = JsonParser.parseString("""{"levelDesc": {"l2": "黄金会员"}}""").asJsonObject
        val alice = mainScreenAs("alice", "alice123")
        assertEquals("用户名: alice", alice.text(R.id.tvUsername))
        assertEquals("到期时间: 2027-06-30", alice.text(R.id.tvExpireTime))
        assertEquals("会员等级: 黄金会员", alice.text(R.id.tvClass))
        // Traffic is shown with one decimal and a unit chosen by size: 9.0GB here and 400.0MB for
        // bob.
        assertEquals("剩余流量: 9.0GB", alice.text(R.id.tvTraffic))
        val fromLogin = alice.intent.getSerializableExtra("userInfo")
        // The identity check shows userInfo was replaced by a fresh fetch, not just taken from the
        // login extra.
        waitFor("the refresh from /v1/userinfo") { alice.userInfo !== fromLogin && alice.userInfo?.username == "alice" }
        val bob = mainScreenAs("bob", "bob123")
        assertEquals("到期时间: 2026-12-31", bob.text(R.id.tvExpireTimeLeft))
        assertEquals("会员等级: 3", bob.text(R.id.tvClass))
        assertEquals("剩余流量: 400.0MB", bob.text(R.id.tvTrafficLeft))
    }

    @Test
    fun noticeThenUpdateAndNoLongerRemindForToday() {
        mainScreenAs("alice", "alice123")
        dialog("公告").press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(panel.base + "/user/announcement", app.nextStartedActivity.getStringExtra("url"))
        dialog("发现新版本").press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(panel.base + "/app.apk", app.nextStartedActivity.dataString)
        assertEquals(panel.base + "/start.png", SPUtils.getInstance().getString("startImgUrl"))

        // A second screen, built with no extras, shows the notice again. Its negative button
        // records the choice not to be reminded today, so after recreate only the update dialog
        // appears and nothing is started.
        val main = Robolectric.buildActivity(AccelerateActivity::class.java, Intent()).setup().get()
        dialog("公告").press(DialogInterface.BUTTON_NEGATIVE)
        main.recreate()
        dialog("发现新版本")
        assertNull(app.peekNextStartedActivity())
    }

    @Test
    fun drawerEntriesOpenTheirScreens() {
        val main = mainScreenAs("alice", "alice123")
        main.openDrawer()
        // Each drawer entry maps to a panel path, and the browser built from the started intent
        // must load base plus that path.
        val pages = mapOf("个人中心" to "/user", "分享" to "/user/invite", "消息" to "/user/announcement", "立即购买" to "/user/shop")
        for ((entry, path) in pages) {
            main.click(entry)
            val intent = app.nextStartedActivity
            assertEquals(BrowserActivity::class.java.name, intent.component!!.className)
            val browser = Robolectric.buildActivity(BrowserActivity::class.java, intent).setup().get()
            assertEquals(panel.base + path, shadowOf(browser.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        }
        main.click("代理模式")
        assertEquals(ProxyModeActivity::class.java.name, app.nextStartedActivity.component!!.className)
        main.click("客户端设置")
        val settings = Robolectric.buildActivity(SettingsNetworkActivity::class.java, app.nextStartedActivity).setup().get()
        // An empty DNS field is refused with a toast, and the screen stays open with nothing
        // saved, even though the bypass box is checked.
        settings.findViewById<EditText>(R.id.etDns).setText("")
        settings.findViewById<CheckBox>(R.id.cbAllowBypass).isChecked = true
        settings.findViewById<View>(R.id.btnSave).performClick()
        assertEquals("DNS服务器须为IP地址", latestToast())
        assertFalse(SPUtils.getInstance().contains(ClashVpnService.DNS_SERVER) || settings.isFinishing)
        settings.findViewById<EditText>(R.id.etDns).setText("1.1.1.1")
        settings.findViewById<View>(R.id.btnSave).performClick()
        // A valid IP saves both settings under the service's keys and closes the screen.
        assertEquals("1.1.1.1", SPUtils.getInstance().getString(ClashVpnService.DNS_SERVER))
        assertTrue(SPUtils.getInstance().getBoolean(ClashVpnService.ALLOW_BYPASS))
        assertTrue(settings.isFinishing)
    }

    @Test
    fun guideWalksItsTargetsOnceAndHelpReplaysIt() {
        val main = mainScreenAs("alice", "alice123")
        val decor = main.window.decorView as ViewGroup
        // walk takes the overlay added last to the decor view and checks it against the five tips
        // in order, tapping to advance each time. After the last tap the overlay must have
        // detached itself.
        fun walk() {
            val overlay = decor.getChildAt(decor.childCount - 1) as ViewGroup
            val tips = listOf(R.string.guide_speed1, R.string.guide_speed2, R.string.guide_click_3, R.string.guide_click_4, R.string.guide_click_5)
            for (tip in tips) {
                assertEquals(main.getString(tip), (overlay.getChildAt(0) as TextView).text.toString())
                overlay.performClick()
            }
            assertNull(overlay.parent)
        }
        val children = decor.childCount
        // The first focus gain shows the guide. After it has been walked, a second focus gain must
        // add no overlay, so the child count returns to its earlier value.
        main.onWindowFocusChanged(true)
        walk()
        main.onWindowFocusChanged(true)
        assertEquals(children, decor.childCount)

        val drawer = main.openDrawer()
        main.click("帮助")
        // Choosing help replays the guide, which shows up as exactly one extra child on the decor
        // view.
        waitFor("the guide again") { drawer.computeScroll(); decor.childCount == children + 1 }
        walk()
    }

    @Test
    fun exitStopsTheVpnClearsTheAccountAndOpensLogin() {
        val main = mainScreenAs("alice", "alice123")
        // The node label is filled first, so logout has a current node name to clear.
        waitFor("the current node") { main.text(R.id.tvCurLine).isNotEmpty() }
        // With the VPN marked as running, logout must stop ClashVpnService, as the stopped-service
        // check below confirms.
        Broadcasts.vpnRunning = true
        main.openDrawer()
        main.click("退出登录")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(ClashVpnService::class.java.name, app.nextStoppedService.component!!.className)
        assertEquals("", SPUtils.getInstance().getString("username"))
        assertEquals("", SPUtils.getInstance().getString("curNodeName"))
        assertTrue(main.isFinishing)
        assertEquals(LoginActivity::class.java.name, app.nextStartedActivity.component!!.className)

        // Back from the finished screen must go to the home screen, and the uid cookie must be
        // gone from preferences.
        main.onBackPressed()
        assertTrue(app.nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        assertFalse(SPUtils.getInstance().contains("cookie_uid"))
    }
}
