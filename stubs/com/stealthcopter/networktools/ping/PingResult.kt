/*
 * Stand-in for AndroidNetworkTools' PingResult, which no registry serves: the outcome of one ping.
 */
package com.stealthcopter.networktools.ping

import java.net.InetAddress

class PingResult(val address: InetAddress) {
    var isReachable = false
    var error: String? = null
    var timeTaken = 0f
    var fullString: String? = null
}
