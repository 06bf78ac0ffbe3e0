/*
 * Maps letters to phone-keypad digits and splits a digit string into syllables. SyllableIndex
 * groups its syllables by digit code; matchAt lists the syllables whose code starts at a position,
 * longest first, and segmentAll runs a depth-first search over those matches. The first complete
 * split found therefore prefers long codes at each step and backtracks when a path dead-ends.
 */
package com.zenvatix.engine

/** 九宫格：字母 → 数字键（2 abc … 9 wxyz），键盘邻键，以及按数字码切分音节的索引。 */
object T9 {
    private const val LETTERS = "22233344455566677778889999"

    /** 3×3 数字键盘上下左右相邻的字母键（1 不带字母，不算）。 */
    private val NEIGHBORS = mapOf(
        '2' to "35", '3' to "26", '4' to "57", '5' to "2468",
        '6' to "359", '7' to "48", '8' to "579", '9' to "68",
    )

    /** a-z 转数字，其余字符原样保留。 */
    fun encode(letters: String): String {
        val sb = StringBuilder(letters.length)
        // Upper- and lowercase letters encode alike; every other character passes through
        // unchanged.
        for (c in letters) sb.append(if (c in 'a'..'z') LETTERS[c - 'a'] else if (c in 'A'..'Z') LETTERS[c - 'A'] else c)
        return sb.toString()
    }

    fun isT9Digit(c: Char): Boolean = c in '2'..'9'

    fun digitNeighbors(d: Char): List<Char> = NEIGHBORS[d]?.toList() ?: emptyList()

    fun isDigitNeighbor(a: Char, b: Char): Boolean = NEIGHBORS[a]?.contains(b) == true

    /** 音节按数字码分组；切分时长码优先，同码按音节表顺序。 */
    class SyllableIndex(syllables: Collection<String>) {
        private val byCode: Map<String, List<String>> = syllables.groupBy { encode(it) }
        /**
         * With no syllables the fallback of 6 only bounds the loop; byCode is empty, so nothing
         * ever matches.
         */
        private val maxLen = syllables.maxOfOrNull { it.length } ?: 6

        /** 从 pos 起，码完整落在数字串内的音节及其消耗的位数（长码在前）。 */
        fun matchAt(digits: String, pos: Int): List<Pair<String, Int>> {
            val out = ArrayList<Pair<String, Int>>()
            // Lengths never run past the end: with 4 digits left and maxLen 6, lengths 4 down to 1
            // are tried.
            for (len in minOf(maxLen, digits.length - pos) downTo 1) {
                byCode[digits.substring(pos, pos + len)]?.forEach { out += it to len }
            }
            return out
        }

        /** 最佳切分：长码优先、可回溯，整串切不开返回 null。 */
        fun segmentPrimary(digits: String): List<String>? =
            if (digits.isEmpty()) null else segmentAll(digits, 1).firstOrNull()

        /** 至多 limit 种完整切分（深度优先，长码优先）。 */
        fun segmentAll(digits: String, limit: Int): List<List<String>> {
            val out = ArrayList<List<String>>()
            if (digits.isEmpty() || limit <= 0) return out
            // Positions proven unable to reach the end; remembering them keeps backtracking from
            // re-exploring the same suffix.
            val dead = HashSet<Int>()
            fun dfs(pos: Int, acc: MutableList<String>): Boolean {
                if (pos == digits.length) { out += acc.toList(); return true }
                if (pos in dead) return false
                var any = false
                for ((syl, len) in matchAt(digits, pos)) {
                    // Returning true once the limit is reached unwinds the search without marking
                    // any position dead.
                    if (out.size >= limit) return true
                    acc += syl
                    if (dfs(pos + len, acc)) any = true
                    acc.removeAt(acc.size - 1)
                }
                if (!any) dead += pos
                return any
            }
            dfs(0, ArrayList())
            return out
        }
    }
}
