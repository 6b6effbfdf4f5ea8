/*
 * Holds a process-wide running flag, and @Volatile makes each write visible to other threads.
 */
package com.github.kr328.clash.service

/** Records whether the proxy core is up. */
object ServiceStatusProvider {
    @Volatile
    var running = false
        private set

    fun setServiceRunning(running: Boolean) {
        this.running = running
    }
}
