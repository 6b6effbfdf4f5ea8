/*
 * Checks the pure helpers that shape proxy lists. PrefixMerger splits neighbouring names into a
 * shared prefix and a remainder. CommonUtils sorts a Pipeline by its UiSettings, then turns the
 * result, together with the prefixed copy and the current General mode, into adapter rows.
 */
package com.github.kr328.clash

import com.github.kr328.clash.core.model.General
import com.github.kr328.clash.core.model.ProxyGroup
import com.github.kr328.clash.pipeline.Pipeline
import com.github.kr328.clash.pipeline.UiSettings
import com.github.kr328.clash.utils.CommonUtils
import com.github.kr328.clash.utils.PrefixMerger
import com.github.kr328.clash.utils.merge
import org.junit.Assert.assertEquals
import org.junit.Test

class PipelineTest {
    /**
     * The items are plain strings, so the key function only casts, and each result is reduced to a
     * prefix and content pair.
     */
    private fun merge(vararg names: String) =
        PrefixMerger.merge(names.toList()) { it as String }.map { it.prefix to it.content }

    @Test
    fun mergeGroupsNeighboursByFirstCodePointAndSplitsTheirCommonPrefix() {
        // Names are trimmed, and neighbours share their common part as prefix with the rest as
        // content. For example, "香港 01" and " 香港 02 " give prefix "香港 0" with contents "1" and
        // "2". A lone name keeps all of itself as prefix with empty content.
        assertEquals(listOf("香港 0" to "1", "香港 0" to "2", "日本 东京" to ""), merge("香港 01", " 香港 02 ", "日本 东京"))
        // US-3 is not merged with US-1 because B1 sits between them, and the dash between prefix
        // and rest is dropped.
        assertEquals(listOf("US" to "1", "US" to "2", "B1" to "", "US-3" to ""), merge("US-1", "US-2", "B1", "US-3"))
        assertEquals(listOf("🇭🇰 HK" to "A", "🇭🇰 HK" to "B", "🇯🇵" to ""), merge("🇭🇰 HK A", "🇭🇰 HK B", "🇯🇵"))
        // A blank name disappears entirely.
        assertEquals(listOf("x" to ""), merge("  ", "x"))
        // When one name is exactly the common part, its own content is empty.
        assertEquals(listOf("US" to "", "US" to "West"), merge("US", "USWest"))
    }

    @Test
    fun sortAndAdapterElementsFollowTheSettingsAndTheCurrentProxy() {
        val group = ProxyGroup("Proxy", "select", "b 2", listOf(ProxyGroup.Proxy("b 2", "ss"), ProxyGroup.Proxy("a 1", "vmess")))
        val input = listOf(group)
        val prefixed = CommonUtils.mergePrefix(Pipeline(input, UiSettings())).input
        val general = General(General.Mode.RULE)

        val kept = CommonUtils.toAdapterElement(CommonUtils.sort(Pipeline(input, UiSettings())), prefixed, general)
        // Default settings keep the group's own order.
        assertEquals(listOf("b 2", "a 1"), kept.single().proxies.map { it.name })

        val byName = CommonUtils.sort(Pipeline(input, UiSettings(UiSettings.ProxySort.NAME)))
        val rows = CommonUtils.toAdapterElement(byName, prefixed, general).single().proxies
        assertEquals(listOf("a 1", "b 2"), rows.map { it.name })
        assertEquals(listOf("vmess", "ss"), rows.map { it.summary })
        // Only the proxy named by the group's now field is active.
        assertEquals(listOf(false, true), rows.map { it.active })
        assertEquals(listOf("a 1" to "", "b 2" to ""), rows.map { it.prefix to it.content })
    }
}
