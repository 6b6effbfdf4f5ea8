/*
 * Describes a proxy group read from the core, with its member proxies listed by name and type.
 */
package com.github.kr328.clash.core.model

/** A proxy group of the loaded profile; now is the proxy it currently uses. */
data class ProxyGroup(val name: String, val type: String, val now: String, val proxies: List<Proxy>) {
    data class Proxy(val name: String, val type: String)
}
