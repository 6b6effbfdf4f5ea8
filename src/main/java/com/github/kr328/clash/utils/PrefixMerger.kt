/*
 * Splits display names into a shared prefix and the rest, working within each run of neighbouring
 * names that begin with the same code point. merge counts in code points, so a character outside
 * the BMP, such as an emoji, is one unit. It returns one Result per non-blank name, in input
 * order, and each Result keeps its original item as ref.
 */
package com.github.kr328.clash.utils

object PrefixMerger {
    /** Spaces and separators left at the end of a shared prefix. */
    val REGEX_PREFIX_TRIM = Regex("[\\s\\p{P}]+$")

    data class Result(val prefix: String, val content: String, val ref: Any)
}

// 将相邻且首码点相同的条目分为一组，并把每组条目拆分为组内公共前缀与剩余部分
fun PrefixMerger.merge(
    values: List<Any>,
    transform: (Any) -> String
): List<PrefixMerger.Result> {

    data class NodeCp(val cps: List<Int>, val ref: Any) // ref 为原始条目

    // 去除首尾空白后转换为码点列表
    val nodes: List<NodeCp> = values.map { value ->
        val t = transform(value).trim()
        val arr = ArrayList<Int>()
        var i = 0
        while (i < t.length) {
            val cp = Character.codePointAt(t, i)
            arr.add(cp)
            i += Character.charCount(cp)
        }
        NodeCp(arr.toList(), value)
    }

    // 以“首 cp 分组”：仅在相邻条目共享相同首 cp 时归为一组，空条目跳过
    val out = ArrayList<PrefixMerger.Result>()
    val grouped = ArrayList<List<NodeCp>>()
    run {
        var current = ArrayList<NodeCp>()
        var lastK = Int.MIN_VALUE
        for (n in nodes) {
            // Blank names produce no Result and do not break a run, so A1, a blank name and A2
            // still form one group.
            if (n.cps.isEmpty()) continue
            val k = n.cps[0]
            if (k == lastK) {
                current.add(n)
            } else {
                if (current.isNotEmpty()) grouped.add(current)
                current = arrayListOf(n)
                lastK = k
            }
        }
        if (current.isNotEmpty()) grouped.add(current)
    }

    fun longestCommonPrefixLen(ns: List<NodeCp>): Int {
        var shared = 0
        val minLen = ns.minOf { it.cps.size }
        while (shared < minLen) {
            val c = ns[0].cps[shared]
            var ok = true
            for (i in 1 until ns.size) {
                if (ns[i].cps[shared] != c) { ok = false; break }
            }
            if (!ok) break
            shared++
        }
        return shared
    }

    for (g in grouped) {
        // Two example names, US - A and US - B, share US - ; the prefix is trimmed of its trailing
        // space and punctuation to US, and the contents are A and B. A name alone in its group
        // shares all of itself, so JP gives prefix JP with empty content.
        val shared = longestCommonPrefixLen(g)
        for (n in g) {
            val prefix = n.cps.subList(0, shared)
            val suffix = n.cps.subList(shared, n.cps.size)
            val prefixS = CommonUtils.asCodePointString(prefix).replace(PrefixMerger.REGEX_PREFIX_TRIM, "")
            out += PrefixMerger.Result(prefixS, CommonUtils.asCodePointString(suffix), n.ref)
        }
    }

    return out
}
