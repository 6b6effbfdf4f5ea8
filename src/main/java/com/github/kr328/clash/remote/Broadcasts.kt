/*
 * Fans each core event out to every registered screen, launching the handler in that screen's own
 * main scope. vpnRunning mirrors the tunnel state that ClashVpnService sets.
 */
package com.github.kr328.clash.remote

import com.github.kr328.clash.BaseActivity
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.launch

/** The VPN's state and the core's events, delivered to every live screen on the main thread. */
object Broadcasts {
    @Volatile
    var vpnRunning = false
    /**
     * Copy-on-write, so a screen can register or leave during a delivery without breaking the
     * iteration.
     */
    private val receivers = CopyOnWriteArraySet<BaseActivity>()

    fun register(activity: BaseActivity) = receivers.add(activity)

    fun unregister(activity: BaseActivity) = receivers.remove(activity)

    fun sendStarted() = send { onClashStarted() }

    fun sendStopped(reason: String?) = send { onClashStopped(reason) }

    fun sendProfileChanged() = send { onClashProfileChanged() }

    private fun send(event: suspend BaseActivity.() -> Unit) =
        receivers.forEach { activity -> activity.launch { activity.event() } }
}
