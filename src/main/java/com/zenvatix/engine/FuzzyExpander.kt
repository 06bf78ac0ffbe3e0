package com.zenvatix.engine

/**
 * 全部模糊音组合展开，覆盖切片中的所有音节。
 *
 * 给定一个完整的分词切片 (一组音节)，输出该切片的「音节变体组合」，每组合返回 `(编码串, 模糊次数)`。
 * 模糊次数 = 该组合中与原切片不同的音节数；纯本音组合 (模糊次数 0) 不输出。
 *
 * 例: 切片 ["zh","ang"], 配置开平翘舌+前后鼻
 *   variants:
 *     zh -> {zh, z}
 *     ang -> {ang, an}
 *   输出: zhan (1 模糊)、zang (1 模糊)、zan (2 模糊)
 *
 * 限流: 总组合数 ≤ [MAX_KEYS]，按 DFS 自然顺序取——原音节变体在前，模糊变体在后。
 */
object FuzzyExpander {
    private const val MAX_KEYS = 48

    /**
     * @return 列表为 (编码串, 该编码串的模糊次数)，模糊次数均大于 0。
     */
    fun expandKeys(syllables: List<String>, fuzzyMap: FuzzyMap): List<Pair<String, Int>> {
        if (syllables.isEmpty()) return emptyList()
        val results = ArrayList<Pair<String, Int>>()
        dfs(results, syllables, fuzzyMap, 0, StringBuilder(), 0)
        return results
    }

    private fun dfs(
        out: ArrayList<Pair<String, Int>>,
        syllables: List<String>,
        fuzzyMap: FuzzyMap,
        index: Int,
        builder: StringBuilder,
        fuzzyCount: Int,
    ) {
        // Checked before recursing, so once MAX_KEYS fuzzy keys are collected every remaining
        // branch is pruned; the unreported all-original path never counts toward the cap.
        if (out.size >= MAX_KEYS) return
        if (index == syllables.size) {
            if (fuzzyCount > 0) out.add(builder.toString() to fuzzyCount)
            return
        }
        for (variant in fuzzyMap.variants(syllables[index])) {
            val isFuzzy = variant != syllables[index]
            val mark = builder.length
            builder.append(variant)
            dfs(out, syllables, fuzzyMap, index + 1, builder, fuzzyCount + if (isFuzzy) 1 else 0)
            // Truncate back to the prefix so the next variant at this index replaces, rather than
            // extends, this one.
            builder.setLength(mark)
        }
    }
}
