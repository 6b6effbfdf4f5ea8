/*
 * Checks subscription handling against the Harness panel and the core. It covers importing the
 * user's link as a profile, replacing that profile when the link changes, the lines list that
 * selects a node and refreshes the profile file, and the proxy mode screen whose choice reaches
 * Bridge. Profiles are read through ProfileService and groups through Bridge. ready waits until
 * alice's first node is shown, which happens only after her profile has loaded.
 */
package com.github.kr328.clash

import android.app.Activity
import android.content.Intent
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import bridge.Bridge
import com.blankj.utilcode.util.SPUtils
import com.github.kr328.clash.service.ProfileService
import com.github.kr328.clash.utils.CommonUtils
import com.github.kr328.clash.utils.Domain
import com.rocket.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class ProfilesTest : Harness() {
    /**
     * This is a getter, so every read queries the stored profiles afresh, which the polls below
     * rely on.
     */
    private val profiles get() = ProfileService(RuntimeEnvironment.getApplication()).queryAll()

    private fun group(name: String) = Bridge.queryProxyGroups().first { it.name == name }

    private fun AccelerateActivity.curLine() = findViewById<TextView>(R.id.tvCurLine).text.toString()

    private fun AccelerateActivity.ready() = apply { waitFor("the current node") { curLine() == "香港 01" } }

    @Test
    fun subscriptionIsImportedLoadedAndReplacedOnANewLink() {
        val main = mainScreenAs("alice", "alice123").ready()
        assertEquals(panel.base + "/v1/link", profiles.single().uri.toString())
        assertEquals("香港 01", SPUtils.getInstance().getString("curNodeName"))
        assertEquals(listOf("Proxy", "Auto", "GLOBAL"), Bridge.queryProxyGroups().map { it.name })

        // A different host name gives a new link to the same panel, so the update must replace the
        // single profile rather than add a second one.
        val moved = panel.base.replace("127.0.0.1", "localhost")
        Domain.BASE_URL = moved
        main.userInfo!!.pc_sub = "$moved/v1/link"
        main.updateUserInfo()
        waitFor("the replaced profile") { profiles.single().uri.toString() == "$moved/v1/link" }
        assertTrue(CommonUtils.resolveProfileFile(main, profiles.single().id).exists())
    }

    @Test
    fun invalidLinkShowsTheInvalidUrlMessage() {
        mainScreenAs("bob", "bob123")
        // bob's subscription link is refused with the invalid-link toast, and no profile is
        // imported.
        waitFor("the invalid-url message") { latestToast() == "无效的订阅链接" }
        assertEquals(0, profiles.size)
    }

    @Test
    fun linesListSelectsANodeAndRefreshes() {
        val main = mainScreenAs("alice", "alice123").ready()
        fun open(): Pair<Intent, LinesActivity> {
            // The started request is kept so the list's result can later be handed back to main.
            main.onLineClick(main.findViewById(R.id.llChooseLine))
            val request = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            return request to Robolectric.buildActivity(LinesActivity::class.java, request).setup().get()
        }
        // The first opening reads the servers from the profile; rows bound from then on are pinged.
        open().second.finish()
        waitFor("the servers") { AccelerateActivity.proxyServerAddress.size == 4 }
        val (request, lines) = open()
        assertEquals("Proxy", request.getStringExtra("defaultProxyGroup"))
        val list = lines.findViewById<RecyclerView>(R.id.rvLines)
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
        // Rows bind lazily, so the wait lasts until all four are counted and the last one is
        // bound.
        waitFor("the rows") { list.adapter!!.itemCount == 4 && list.findViewHolderForAdapterPosition(3) != null }
        assertEquals(listOf("香港 01", "香港 02", "日本 东京", "美国 洛杉矶"),
            (0..3).map { row(it).findViewById<TextView>(R.id.tvName).text.toString() })
        assertEquals(listOf("ss", "vmess", "trojan", "ss"),
            (0..3).map { row(it).findViewById<TextView>(R.id.tvProtocol).text.toString() })
        assertEquals(listOf(true, false, false, false), (0..3).map { row(it).findViewById<RadioButton>(R.id.radio).isChecked })
        assertEquals(R.drawable.us, shadowOf(row(3).findViewById<android.widget.ImageView>(R.id.ivFlag).drawable).createdFromResId)
        waitFor("a delay") { row(0).findViewById<TextView>(R.id.tvDelay).text.endsWith("ms") }

        // The profile file is deleted before the refresh, so its reappearance shows that the
        // refresh wrote it again.
        val file = CommonUtils.resolveProfileFile(lines, profiles.single().id)
        file.delete()
        shadowOf(lines).clickMenuItem(R.id.menuRefresh)
        waitFor("the refresh") { latestToast() == "更新节点信息完成！" }
        assertTrue(file.exists())

        row(2).performClick()
        // Selecting a row sets the node in both the Proxy and GLOBAL groups, then closes the list.
        waitFor("the selection") { group("Proxy").now == "日本 东京" && group("GLOBAL").now == "日本 东京" }
        assertTrue(lines.isFinishing)
        val result = shadowOf(lines)
        // The finished list's result is delivered back to main by hand, after which main shows the
        // chosen node.
        shadowOf(main).receiveResult(request, result.resultCode, result.resultIntent)
        assertEquals("日本 东京", main.curLine())
    }

    @Test
    fun proxyModeIsSavedShownAndSetInTheCore() {
        val main = mainScreenAs("alice", "alice123").ready()
        // Each pass picks a mode, confirms it, returns the result, then checks the core mode and
        // the label. Rule comes second, so a change back from global is covered too.
        for ((button, mode, word) in listOf(Triple(R.id.rbGlobal, "global", "全局模式"), Triple(R.id.rbRule, "rule", "规则模式"))) {
            main.onProxyModeClick(main.findViewById(R.id.tvProxyMode))
            val request = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            val screen = Robolectric.buildActivity(ProxyModeActivity::class.java, request).setup().get()
            screen.findViewById<RadioButton>(button).performClick()
            screen.findViewById<android.view.View>(R.id.btnOk).performClick()
            shadowOf(main).receiveResult(request, shadowOf(screen).resultCode, Intent())
            waitFor("mode $mode") { Bridge.mode == mode }
            assertEquals("代理模式  $word", main.findViewById<TextView>(R.id.tvProxyMode).text.toString())
            assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        }
    }
}
