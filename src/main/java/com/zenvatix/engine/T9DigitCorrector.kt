/*
 * Generates mistyped alternatives of a T9 digit string, each with an edit cost, for a given
 * correction level. variants collects them in one insertion-ordered map, and offer keeps the
 * lowest cost for each string. The first round adds neighbour replacements, then drops,
 * replacements, swaps and insertions. For STRONG, a second edit from variantsOneStep is added on
 * top of each first-round result. The list is then filtered by the level's ceiling, sorted by cost
 * and capped.
 */
package com.zenvatix.engine

/**
 * T9 数字串纠错：为输入数字串生成按键打错的候选数字串及编辑成本。
 *
 * 三档 [CorrectionLevel]：
 *  - WEAK:   仅邻键替换，成本 0.8。
 *  - MEDIUM: + 丢键 1.0、替键（邻键 0.8 / 非邻键 1.0）、相邻换位 1.0、
 *            插键（与前一键相邻 0.8 / 否则 1.0），保留成本 ≤ 1.0。
 *  - STRONG: 在上述候选中对成本 < 2.0 者再叠加一步编辑，保留成本 ≤ 2.0。
 */
object T9DigitCorrector {

    private const val MAX_VARIANTS = 256

    /**
     * 返回至多 [MAX_VARIANTS] 条 (数字串, 编辑成本)，按成本升序，不含 [digits] 本身。
     * 输入须为 2-20 位 T9 数字，否则返回空表。纯函数（无 Android/词典依赖），JVM 可单测。
     */
    fun variants(digits: String, level: CorrectionLevel): List<Pair<String, Double>> {
        // An out-of-range length or any non-T9 character yields an empty list rather than an
        // error.
        if (digits.length !in 2..20 || !digits.all { T9.isT9Digit(it) }) return emptyList()
        val out = LinkedHashMap<String, Double>()  // digits, min edit
        val maxCost = when (level) {
            CorrectionLevel.WEAK, CorrectionLevel.MEDIUM -> 1.0
            CorrectionLevel.STRONG -> 2.0
        }
        // WEAK：邻键替换，编辑成本 0.8。
        for (p in digits.indices) {
            for (nd in T9.digitNeighbors(digits[p])) {
                offer(digits, out, digits.replaceRange(p, p + 1, nd.toString()), 0.8)
            }
        }
        if (level == CorrectionLevel.WEAK) {
            // WEAK needs no ceiling filter because every entry here costs 0.8; sortedBy is stable,
            // so equal costs keep generation order.
            return out.entries.sortedBy { it.value }.take(MAX_VARIANTS)
                .map { it.key to it.value }
        }
        for (p in digits.indices) {
            val next = p + 1
            // MEDIUM:丢键 + 替键 + 相邻换位
            offer(digits, out, digits.removeRange(p, p + 1), 1.0)
            for (rep in '2'.code..'9'.code) {
                if (rep.toChar() == digits[p]) continue
                // 换成邻键 0.8，非邻键 1.0
                val rc: Double = if (T9.isDigitNeighbor(digits[p], rep.toChar())) 0.8 else 1.0
                offer(digits, out, digits.replaceRange(p, next, rep.toChar().toString()), rc)
            }
            // Equal neighbours are skipped because swapping them reproduces the input.
            if (next < digits.length && digits[p] != digits[next]) {
                val c = digits.toCharArray()
                c[p] = digits[next]; c[next] = digits[p]
                offer(digits, out, String(c), 1.0)
            }
        }
        // MEDIUM:插键，插入键与前一键相邻 0.8，否则 1.0
        for (d in '2'.code..'9'.code) {
            for (p in 0..digits.length) {
                val prev = if (p > 0) digits[p - 1] else null
                // Inserting at position 0 has no previous key, so it always costs 1.0.
                val ic = if (prev != null && T9.isDigitNeighbor(prev, d.toChar())) 0.8 else 1.0
                offer(digits, out, digits.substring(0, p) + d.toChar() + digits.substring(p), ic)
            }
        }
        if (level == CorrectionLevel.MEDIUM) {
            return out.filterValues { it <= maxCost }.entries.sortedBy { it.value }
                .take(MAX_VARIANTS).map { it.key to it.value }
        }
        // STRONG:对成本未达上限的候选再叠加一步编辑，成本累加
        for ((v, cost) in out.toList()) {
            if (cost >= maxCost) continue
            for ((v2, c2) in variantsOneStep(v)) {
                // offer compares against the original string, so a second edit that undoes the
                // first is dropped. Only here are second-step strings checked for T9 digits.
                offer(digits, out, v2, c2 + cost)
            }
        }
        return out.filterValues { it <= maxCost }.entries.sortedBy { it.value }
            .take(MAX_VARIANTS).map { it.key to it.value }
    }

    private fun offer(
        digits: String,
        out: MutableMap<String, Double>,
        d: String,
        c: Double,
    ) {
        // Keeps the cheapest cost seen for each string, so a string reachable several ways is
        // listed once at its lowest cost.
        if (d == digits || d.isEmpty()) return
        if (!d.all { T9.isT9Digit(it) }) return
        val prev = out[d]
        if (prev == null || c < prev) out[d] = c
    }

    // 一步编辑的全部候选（按生成顺序，不做 T9 数字校验）：
    //   邻键替换 0.8 · 丢键 1.0 · 替键 0.8/1.0 · 相邻换位 1.0 · 插键 1.0
    private fun variantsOneStep(digits: String): List<Pair<String, Double>> {
        val out = LinkedHashMap<String, Double>()
        for (p in digits.indices) {
            // 邻键替换
            for (nd in T9.digitNeighbors(digits[p])) {
                offerOneStep(digits, out, digits.replaceRange(p, p + 1, nd.toString()), 0.8)
            }
            // 丢键 + 替键 + 相邻换位
            offerOneStep(digits, out, digits.removeRange(p, p + 1), 1.0)
            for (rep in '2'.code..'9'.code) {
                if (rep.toChar() == digits[p]) continue
                offerOneStep(
                    digits, out,
                    digits.replaceRange(p, p + 1, rep.toChar().toString()),
                    if (T9.isDigitNeighbor(digits[p], rep.toChar())) 0.8 else 1.0,
                )
            }
            if (p + 1 < digits.length && digits[p] != digits[p + 1]) {
                val c = digits.toCharArray()
                c[p] = digits[p + 1]; c[p + 1] = digits[p]
                offerOneStep(digits, out, String(c), 1.0)
            }
        }
        // 插键
        for (d in '2'.code..'9'.code) {
            for (p in 0..digits.length) {
                // Unlike the first round, insertions here always cost 1.0, whatever the previous
                // key.
                offerOneStep(digits, out, digits.substring(0, p) + d.toChar() + digits.substring(p), 1.0)
            }
        }
        return out.entries.map { it.key to it.value }
    }

    private fun offerOneStep(
        digits: String,
        out: MutableMap<String, Double>,
        d: String,
        c: Double,
    ) {
        if (d == digits || d.isEmpty()) return
        val prev = out[d]
        if (prev == null || c < prev) out[d] = c
    }
}
