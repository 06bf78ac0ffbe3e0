/*
 * Keeps in-memory learning state in three insertion-ordered maps: per-word use counts, learned
 * compounds with their joined pinyin, and counts of which word was committed right after which.
 * Successful learning calls and removeCompound fire onChanged, while restore and restoreFollows
 * merge snapshot data back without firing it. Each size limit evicts the key inserted earliest,
 * not the least used.
 */
package com.zenvatix.engine

/**
 * 用户自学（纯内存）。
 * 1) 使用次数：选一次 +1
 * 2) 学到的复合词：以 Tag.U、权重 500 生成候选条目
 * 3) 相邻上屏词对：记录前词之后跟了哪些词及次数
 */
class UserDict(private val maxWords: Int = 20000) {
    /** 任何学习动作后回调 */
    var onChanged: (() -> Unit)? = null
    private val counts = LinkedHashMap<String, Int>()      // word -> uses
    private val compounds = LinkedHashMap<String, String>() // word -> 拼音（直接拼接）
    // 二元相邻：前词 -> (后词 -> 次数)
    private val follows = LinkedHashMap<String, LinkedHashMap<String, Int>>()

    fun usageCount(word: String): Int = counts[word] ?: 0
    /**
     * Incrementing an existing key keeps its original position in the LinkedHashMap, so eviction
     * removes the word first recorded longest ago, however often it has been used since.
     */
    fun recordUse(word: String) { counts[word] = (counts[word] ?: 0) + 1;
        // 超出上限时淘汰最早插入的词
        if (counts.size > maxWords) { val it = counts.entries.iterator(); if (it.hasNext()) { it.next(); it.remove() } }
        onChanged?.invoke()
    }

    /**
     * 学词：长度 2..8 的词及其拼音序列。
     * 已存在或长度不符则返回 null。
     */
    fun learnCompound(word: String, pinyin: List<String>): DictEntry? {
        if (word.length !in 2..8) return null
        // Syllables are joined with no separator, so the stored pinyin keeps no syllable
        // boundaries.
        val py = pinyin.joinToString("")
        if (compounds.containsKey(word)) return null
        compounds[word] = py
        onChanged?.invoke()
        // Every learned word gets the fixed weight 500 and Tag.U, with the syllable list passed
        // in.
        return DictEntry(word, pinyin, 500, Tag.U)
    }

    /**
     * Fires onChanged even when the word was not present.
     */
    fun removeCompound(word: String) { compounds.remove(word); onChanged?.invoke() }

    /** 记录一次相邻上屏：prev 之后跟了 next */
    fun recordFollow(prev: String, next: String) {
        if (prev.isEmpty() || next.isEmpty()) return
        val m = follows.getOrPut(prev) { LinkedHashMap() }
        m[next] = (m[next] ?: 0) + 1
        // With 30 followers already stored, a 31st distinct next word evicts the follower added
        // first, whatever its count.
        if (m.size > MAX_FOLLOWS_PER_WORD) { val it = m.entries.iterator(); if (it.hasNext()) { it.next(); it.remove() } }
        // Likewise the 5001st prev word evicts the earliest-added prev together with all its
        // followers.
        if (follows.size > MAX_FOLLOW_WORDS) { val it = follows.entries.iterator(); if (it.hasNext()) { it.next(); it.remove() } }
        onChanged?.invoke()
    }

    /** prev 后最常跟的词序列（次数降序） */
    fun followsOf(prev: String): List<String> {
        val m = follows[prev] ?: return emptyList()
        // Equal counts keep insertion order because sortedByDescending is stable.
        return m.entries.sortedByDescending { it.value }.map { it.key }
    }

    fun followCount(prev: String, next: String): Int = follows[prev]?.get(next) ?: 0

    /**
     * The copies are HashMaps, so the insertion order that drives eviction is not carried in the
     * snapshot.
     */
    fun snapshotCounts(): Map<String, Int> = HashMap(counts)
    fun snapshotCompounds(): Map<String, String> = HashMap(compounds)
    fun snapshotFollows(): Map<String, Map<String, Int>> {
        val res = LinkedHashMap<String, Map<String, Int>>()
        for ((k, v) in follows) res[k] = HashMap(v)
        return res
    }
    /**
     * Merges rather than replaces: putAll overwrites counts for pairs already present, and neither
     * follow limit is applied here.
     */
    fun restoreFollows(data: Map<String, Map<String, Int>>) {
        for ((k, v) in data) {
            follows.getOrPut(k) { LinkedHashMap() }.putAll(v)
        }
    }
    /** 从快照恢复，返回学到的词对应的 DictEntry 列表 */
    fun restore(counts: Map<String, Int>, compounds: Map<String, String>): List<DictEntry> {
        // Counts for existing words are overwritten, and maxWords is not enforced on restore.
        this.counts.putAll(counts)
        val out = ArrayList<DictEntry>()
        // The pinyin list holds the whole joined string as one element, unlike learnCompound,
        // which keeps the separate syllables.
        for ((w, py) in compounds) { this.compounds[w] = py; out.add(DictEntry(w, listOf(py), 500, Tag.U)) }
        return out
    }

    companion object {
        private const val MAX_FOLLOWS_PER_WORD = 30
        private const val MAX_FOLLOW_WORDS = 5000
    }
}
