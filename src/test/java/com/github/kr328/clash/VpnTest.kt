/*
 * Tests the accelerate button against ClashVpnService. With consent given, a tap starts the
 * service, which opens the tunnel and marks the VPN running, and a second tap stops it. With no
 * node, refused consent, or a tunnel that cannot be built, only a toast shows. ready waits for
 * alice's node, and tap waits until the button takes clicks and then drains the main looper.
 */
package com.github.kr328.clash

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.widget.LinearLayout
import android.widget.TextView
import bridge.Bridge
import com.github.kr328.clash.model.State
import com.github.kr328.clash.remote.Broadcasts
import com.github.kr328.clash.service.ClashVpnService
import com.github.kr328.clash.weight.NewSpeedView
import com.rocket.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVpnService

class VpnTest : Harness() {
    /** The tunnel device is the host's: a pipe stands in for it. */
    @Implements(VpnService.Builder::class)
    class ShadowTunnelBuilder {
        @Implementation
        fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe()[0]
    }

    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    private fun ready(user: String = "alice", password: String = "alice123") = mainScreenAs(user, password).apply {
        if (user == "alice") waitFor("the current node") { findViewById<TextView>(R.id.tvCurLine).text.isNotEmpty() }
    }

    private fun AccelerateActivity.tap() {
        waitFor("the tap to be taken") { !isClickSpeed }
        findViewById<NewSpeedView>(R.id.svStart).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * The root's background must be a ColorDrawable; its color tells the running look from the
     * light one.
     */
    private fun AccelerateActivity.background() = (findViewById<LinearLayout>(R.id.llRoot).background as ColorDrawable).color

    @Test
    @Config(shadows = [ShadowTunnelBuilder::class])
    fun startAndStop() {
        // A null prepare result means consent is already held, so the tap starts the service
        // instead of a consent screen.
        ShadowVpnService.setPrepareResult(null)
        val main = ready()
        main.tap()
        // Robolectric only records started services, so the test builds the service from that
        // intent and delivers the start command itself.
        val service = Robolectric.buildService(ClashVpnService::class.java, app.nextStartedService).create()
        service.startCommand(0, 1)
        assertTrue(Broadcasts.vpnRunning)
        assertTrue(Bridge.tunFd >= 0)
        assertEquals(State.RUNNING, main.findViewById<NewSpeedView>(R.id.svStart).currentStatus)
        waitFor("the running look") { main.background() == main.getColor(R.color.themeColor) }

        main.tap()
        assertEquals(ClashVpnService::class.java.name, app.nextStoppedService.component!!.className)
        // The stop request is only recorded, so destroy is called to run the teardown before the
        // flags are checked.
        service.destroy()
        assertFalse(Broadcasts.vpnRunning)
        assertEquals(State.STOPPED, main.findViewById<NewSpeedView>(R.id.svStart).currentStatus)
        waitFor("the light look") { main.background() == main.getColor(R.color.white) }
    }

    @Test
    fun withoutANodeOnlyTheHintShows() {
        ready("bob", "bob123").tap()
        assertEquals("请先选择线路", latestToast())
        assertEquals(null, app.peekNextStartedService())
    }

    @Test
    fun refusedConsentShowsTheVpnMessage() {
        val main = ready()
        main.tap()
        // With no prepare result set, the tap starts the consent screen, and cancelling it yields
        // the VPN message and no service.
        val consent = app.nextStartedActivity
        shadowOf(main).receiveResult(consent, Activity.RESULT_CANCELED, Intent())
        assertEquals("需要允许VPN连接才能加速", latestToast())
        assertEquals(null, app.peekNextStartedService())
    }

    @Test
    fun tunnelThatCannotBeBuiltShowsTheStartFailure() {
        ShadowVpnService.setPrepareResult(null)
        val main = ready()
        main.tap()
        // Without ShadowTunnelBuilder the tunnel cannot be established, so the service shows the
        // start failure and the running flag stays false.
        Robolectric.buildService(ClashVpnService::class.java, app.nextStartedService).create().startCommand(0, 1)
        waitFor("the start failure") { latestToast() == "加速启动失败: 无法建立VPN隧道" }
        assertFalse(Broadcasts.vpnRunning)
    }
}
