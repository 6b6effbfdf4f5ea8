/*
 * DEFAULT keeps the core's order of proxies, while NAME sorts them by name.
 */
package com.github.kr328.clash.pipeline

/** How the proxy lists are shown. */
class UiSettings(val proxySort: ProxySort = ProxySort.DEFAULT) {
    enum class ProxySort { DEFAULT, NAME }
}
