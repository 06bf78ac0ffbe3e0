/*
 * Splits pinyin into syllables from an injected set. Apostrophe-separated pieces are each
 * segmented and joined. Otherwise the whole string goes through a memoized longest-first search
 * that backtracks to shorter syllables when the rest has no split. The companion builds the set
 * from a classpath word list.
 */
package com.zenvatix.engine

/**
 * 音节切分：把拼音串切成音节 token 序列。
 *
 * 支持两种形式：
 *  1. 用户显式用 `'` 分音节：`xi'an`、`jian'guo`（段内再按连拼切分）
 *  2. 连拼：按音节表从最长首音节起切分，失败则回溯
 *
 * 无 Android 依赖（音节表从外部注入，资源加载在 [loadDefault]），
 * 便于 JVM 单元测试。
 */
class Segmenter(val syllables: Set<String>) {

    // 音节表中最长音节长度（空表时取 6），segmentFrom 每步只枚举 [start+1, start+maxLen] 范围切点。
    private val maxLen: Int = syllables.maxOfOrNull { it.length } ?: 6

    /**
     * 尝试把整段拼音串切成合法音节序列。
     * 含 `'` 时按段切分（非空段少于 2 个视为失败），段内再连拼切分。
     * 任一段无法切分或整体无解 → null，由上层退回纯键位码路径。
     */
    fun segment(input: String): List<String>? {
        if (input.isEmpty()) return emptyList()
        if ('\'' in input) {
            val parts = input.split('\'').filter { it.isNotEmpty() }
            // Empty pieces are dropped first, so "xi'" or "'xi''" leave one piece and fail, while
            // "xi''an" still yields two pieces.
            if (parts.size < 2) return null  // 单段 `'` 不算分词
            val out = mutableListOf<String>()
            for (seg in parts) {
                val sub = segmentPlain(seg) ?: return null
                out.addAll(sub)
            }
            return out
        }
        return segmentPlain(input)
    }

    private fun segmentPlain(input: String): List<String>? {
        // Each call gets a fresh memo, since its keys are offsets into this one string only.
        return segmentFrom(input, 0, HashMap())
    }

    // 返回从 start 起的切分，无解 → null。
    // 首音节按最长优先尝试，后续无解则缩短回溯；memo 记录各起点的结果（含无解）。
    private fun segmentFrom(
        s: String,
        start: Int,
        memo: HashMap<Int, List<String>?>,
    ): List<String>? {
        if (start == s.length) return emptyList()
        // A stored null also counts as a hit, so a start offset known to have no split is not
        // searched twice.
        if (memo.containsKey(start)) return memo[start]
        var best: List<String>? = null
        val hi = minOf(s.length, start + maxLen)
        var e = hi
        while (e >= start + 1) {  // 最长优先
            val syl = s.substring(start, e)
            if (syl in syllables) {
                val rest = segmentFrom(s, e, memo)
                if (rest != null) {
                    // Taking the first success means the longest workable first syllable wins:
                    // with xian, xi and an in the table, "xian" gives [xian], not [xi, an].
                    best = listOf(syl) + rest
                    break
                }
            }
            e--
        }
        memo[start] = best
        return best
    }

    /** 从串首最长匹配一个音节（连拼回退用）。找不到返回 null。 */
    fun firstSyllable(input: String): String? {
        // This is greedy with no backtracking, so the result may not begin any full segmentation
        // of the input.
        for (e in minOf(input.length, maxLen) downTo 1) {
            val n = input.substring(0, e)
            if (n in syllables) return n
        }
        return null
    }

    /** 缩写判定：只判长度 2-8 位且全为小写字母。 */
    fun looksLikeInitials(input: String): Boolean =
        input.length in 2..8 && input.all { it in 'a'..'z' }

    companion object {
        /** 从类路径资源加载默认音节表。 */
        fun loadDefault(): Segmenter {
            val stream = Segmenter::class.java.classLoader
                .getResourceAsStream("dict/syllables.txt")!!
            // Lines are trimmed, blank and #-prefixed lines are skipped, and duplicates collapse
            // in the set.
            val syll = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                .lineSequence()
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("#") }
                .toSet()
            return Segmenter(syll)
        }
    }
}
