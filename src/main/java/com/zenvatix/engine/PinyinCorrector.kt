/*
 * Generates misspelling-correction candidates for a lowercase pinyin string, each paired with a
 * cost. variants collects single edits (neighbour-key substitution, deletion, substitution,
 * adjacent swap, insertion) into one map that keeps the lowest cost per candidate string. At the
 * strongest level it sends each first-round candidate through variantsOneStep and adds the two
 * costs. AdjacentKeys supplies the keyboard-neighbour relation that lowers an edit's cost from 1.0
 * to 0.8.
 */
package com.zenvatix.engine

/**
 * 多层纠错预计算：邻键 → 删字母 / 替换 / 交换 → 插字母 → 两步。
 *
 * [CorrectionLevel.WEAK]：只做邻键替换（控制数量），按生成顺序输出。
 * [CorrectionLevel.MEDIUM]：单步全层，只保留代价 ≤ 1.0 的候选。
 * [CorrectionLevel.STRONG]：单步全层 + 两步展开，代价上限 2.0。
 *
 * MEDIUM / STRONG 输出按代价升序；总数上限 [MAX_VARIANTS]。
 */
object PinyinCorrector {
    private const val MAX_VARIANTS = 512

    /** @return (变体串, 纠错代价) 列表 */
    fun variants(input: String, level: CorrectionLevel): List<Pair<String, Double>> {
        // Strings shorter than 2 or longer than 24 characters get no variants at all, which also
        // bounds the per-position loops below.
        if (input.length !in 2..24) return emptyList()

        // Insertion order is preserved, so WEAK output follows generation order, and equal-cost
        // ties in the sorted levels keep that order too because sortedBy is stable.
        val best = LinkedHashMap<String, Double>()
        // Drops the unchanged input, empty strings and anything outside a–z. On a repeat it keeps
        // the cheaper cost, so a string reached first at 1.0 and later at 0.8 ends up at 0.8.
        fun offer(v: String, cost: Double) {
            if (v == input || v.isEmpty()) return
            if (!v.all { it in 'a'..'z' }) return
            val prev = best[v]
            if (prev == null || cost < prev) best[v] = cost
        }

        // 代价上限
        val maxCost = when (level) {
            CorrectionLevel.WEAK, CorrectionLevel.MEDIUM -> 1.0
            CorrectionLevel.STRONG -> 2.0
        }

        // 第一层：邻键替换
        for (i in input.indices) {
            val ch = input[i]
            for (n in AdjacentKeys.neighbors(ch)) {
                val v = input.replaceRange(i, i + 1, n.toString())
                offer(v, 0.8)
            }
        }
        // 弱纠错：只做邻键（控制数量）
        if (level == CorrectionLevel.WEAK) {
            return best.entries.take(MAX_VARIANTS).map { it.key to it.value }
        }

        // Substitution revisits neighbour letters at 0.8, duplicating the first layer without harm
        // because offer keeps the minimum cost.
        for (i in input.indices) {
            // 删字母
            offer(input.removeRange(i, i + 1), 1.0)
            // 替换
            for (c in 'a'..'z') {
                if (c == input[i]) continue
                val cost = if (AdjacentKeys.isNeighbor(input[i], c)) 0.8 else 1.0
                offer(input.replaceRange(i, i + 1, c.toString()), cost)
            }
            // 交换
            if (i + 1 < input.length && input[i] != input[i + 1]) {
                // Swapping two equal letters would reproduce the input, so the condition above
                // skips that case.
                val arr = input.toCharArray()
                arr[i] = input[i + 1]; arr[i + 1] = input[i]
                offer(String(arr), 1.0)
            }
        }
        // 插字母
        for (c in 'a'..'z') {
            for (i in 0..input.length) {
                val before = if (i > 0) input[i - 1] else null
                // Insertion at position 0 has no preceding letter and always costs 1.0; elsewhere,
                // inserting a neighbour of the letter before it costs 0.8.
                val cost = if (before != null && AdjacentKeys.isNeighbor(before, c)) 0.8 else 1.0
                offer(input.substring(0, i) + c + input.substring(i), cost)
            }
        }

        // Every single-step cost is 0.8 or 1.0, so the ≤ 1.0 filter keeps them all, and only the
        // sort and the 512 cap shape the result.
        if (level == CorrectionLevel.MEDIUM) {
            // 限制总代价 ≤ maxCost，按代价升序输出
            return best.entries
                .filter { it.value <= maxCost }
                .sortedBy { it.value }
                .take(MAX_VARIANTS)
                .map { it.key to it.value }
        }

        // 第二层：代价未达上限的一层变体再做一次单步展开
        val stage1 = best.toList()
        // stage1 is a snapshot because offer inserts into best inside this loop, and iterating the
        // live map while inserting would throw ConcurrentModificationException. Costs add up: a
        // 0.8 neighbour substitution followed by a 1.0 deletion gives 1.8, within the 2.0 limit.
        for ((s, c0) in stage1) {
            if (c0 >= maxCost) continue
            for ((v, c1) in variantsOneStep(s)) {
                // A second step that undoes the first yields the original input, which offer
                // rejects.
                offer(v, c1 + c0)
            }
        }
        return best.entries.filter { it.value <= maxCost }.sortedBy { it.value }.take(MAX_VARIANTS).map { it.key to it.value }
    }

    /**
     * Applies the same single edits as the first stage, except that insertions always cost 1.0 and
     * there is no a–z check here, so the caller's offer does that filtering.
     */
    private fun variantsOneStep(input: String): List<Pair<String, Double>> {
        val m = LinkedHashMap<String, Double>()
        fun offer(s: String, c: Double) {
            if (s == input || s.isEmpty()) return
            val p = m[s]; if (p == null || c < p) m[s] = c
        }
        // 邻键 / 删 / 替换 / 交换
        for (i in input.indices) {
            for (n in AdjacentKeys.neighbors(input[i])) {
                offer(input.replaceRange(i, i + 1, n.toString()), 0.8)
            }
            offer(input.removeRange(i, i + 1), 1.0)
            for (c in 'a'..'z') {
                if (c == input[i]) continue
                offer(input.replaceRange(i, i + 1, c.toString()), if (AdjacentKeys.isNeighbor(input[i], c)) 0.8 else 1.0)
            }
            if (i + 1 < input.length && input[i] != input[i + 1]) {
                val arr = input.toCharArray(); arr[i] = input[i + 1]; arr[i + 1] = input[i]
                offer(String(arr), 1.0)
            }
        }
        // 插
        for (c in 'a'..'z') for (i in 0..input.length) offer(input.substring(0, i) + c + input.substring(i), 1.0)
        return m.entries.map { it.key to it.value }
    }
}
