/*
 * Holds one dictionary word and derives its lookup keys once at construction: pinyin
 * ["zhong","guo"] gives fullKey "zhongguo" and, without given initials, initialsKey "zg", each
 * also T9-encoded.
 */
package com.zenvatix.engine

/**
 * 词条：字面、拼音音节、词频、标签；全拼键与首字母键（及其 T9 数字码）在构造时算好。
 * initialsKey 未给出时取各音节首字母。
 */
data class DictEntry(
    val word: String,
    val pinyin: List<String>,
    val freq: Int,
    val tag: Tag = Tag.G,
    private val givenInitials: String? = null,
    val standardName: String? = null,
) {
    val fullKey: String = pinyin.joinToString("")
    val t9FullKey: String = T9.encode(fullKey)
    val initialsKey: String = givenInitials ?: pinyin.filter { it.isNotEmpty() }.joinToString("") { it.take(1) }
    val t9InitialsKey: String = T9.encode(initialsKey)
}
