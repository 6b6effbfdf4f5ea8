/*
 * Thin calls into the core's Bridge for the proxy mode and the proxy groups.
 */
package com.github.kr328.clash.remote

import bridge.Bridge
import com.github.kr328.clash.core.model.General
import com.github.kr328.clash.core.model.ProxyGroup

/** The calls the screens make on the proxy core. */
class ClashClient {
    /**
     * Maps the core's mode string to a Mode; first throws NoSuchElementException if no constant
     * matches.
     */
    fun queryGeneral(): General = General(General.Mode.values().first { it.string == Bridge.mode })

    fun queryAllProxyGroups(): List<ProxyGroup> = Bridge.queryProxyGroups()

    fun setSelectProxy(group: String, name: String): Boolean = Bridge.setSelector(group, name)

    fun setProxyMode(mode: General.Mode) {
        Bridge.mode = mode.string
    }
}
