/*
 * Runs the VPN tunnel. onStartCommand builds it from the saved DNS and bypass settings and hands
 * its descriptor to Bridge, and onDestroy stops the core's tunnel and closes the descriptor.
 * vpnRunning is set before each broadcast, so receivers read the new state.
 */
package com.github.kr328.clash.service

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import bridge.Bridge
import com.blankj.utilcode.util.SPUtils
import com.github.kr328.clash.remote.Broadcasts
import com.rocket.app.R
import java.net.InetAddress

/** The VPN: builds the tunnel from the client settings and hands it to the core. */
class ClashVpnService : VpnService() {
    private var tunnel: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A repeated start while a tunnel is up changes nothing, so new settings apply only after
        // a stop and a fresh start.
        if (tunnel != null) return START_STICKY
        val settings = SPUtils.getInstance()
        val builder = Builder()
            .setSession(getString(R.string.app_name))
            .addAddress(InetAddress.getByName(TUNNEL_ADDRESS), 30)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .addDnsServer(InetAddress.getByName(settings.getString(DNS_SERVER, DEFAULT_DNS)))
        if (settings.getBoolean(ALLOW_BYPASS, false)) builder.allowBypass()
        // establish returns null when VPN permission has not been granted or has been revoked.
        val tun = builder.establish()
        if (tun == null) {
            Broadcasts.vpnRunning = false
            Broadcasts.sendStopped(getString(R.string.tunnel_failure))
            stopSelf()
            return START_NOT_STICKY
        }
        tunnel = tun
        Bridge.startTun(tun.fd)
        Broadcasts.vpnRunning = true
        Broadcasts.sendStarted()
        return START_STICKY
    }

    override fun onDestroy() {
        tunnel?.let {
            Bridge.stopTun()
            it.close()
            Broadcasts.vpnRunning = false
            Broadcasts.sendStopped(null)
        }
        tunnel = null
        super.onDestroy()
    }

    companion object {
        const val DNS_SERVER = "vpnDns"
        const val ALLOW_BYPASS = "vpnAllowBypass"
        const val DEFAULT_DNS = "8.8.8.8"
        private const val TUNNEL_ADDRESS = "172.19.0.1"
    }
}
