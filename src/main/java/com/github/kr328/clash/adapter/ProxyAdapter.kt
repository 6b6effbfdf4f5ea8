/*
 * Holds the list row models. CommonUtils.toAdapterElement fills prefix and content from
 * PrefixMerger and sets active for the group's current proxy.
 */
package com.github.kr328.clash.adapter

/** The rows of the lines list, as the pipeline hands them out. */
object ProxyAdapter {
    data class ProxyInfo(
        val name: String,
        val prefix: String,
        val content: String,
        val summary: String,
        val active: Boolean
    )

    data class ProxyGroupInfo(val name: String, val proxies: List<ProxyInfo>)
}
