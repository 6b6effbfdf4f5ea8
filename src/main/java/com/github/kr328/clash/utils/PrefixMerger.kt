package com.github.kr328.clash.utils

object PrefixMerger {
    /** Spaces and separators left at the end of a shared prefix. */
    val REGEX_PREFIX_TRIM = Regex("[\\s\\p{P}]+$")

    data class Result(val prefix: String, val content: String, val ref: Any)
}
