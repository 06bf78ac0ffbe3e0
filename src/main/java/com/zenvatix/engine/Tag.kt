/*
 * Enumerates entry tags; isIndustry groups five of them, and parse falls back to G for any unknown
 * name.
 */
package com.zenvatix.engine

/** 语义标签；G 为默认（通用），U 用于用户学到的词；P/V/B/S/T 属于行业域 */
enum class Tag {
    G, P, V, B, S, T, U;

    val isIndustry get() = this == P || this == V || this == B || this == S || this == T

    companion object {
        fun parse(s: String): Tag = entries.find { it.name == s } ?: G
    }
}
