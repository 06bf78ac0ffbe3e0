/*
 * Builds, once, a table from each lowercase QWERTY letter to its neighbouring keys and answers
 * neighbour lookups from it; any other character has no neighbours.
 */
package com.zenvatix.engine

/** QWERTY 邻键：同排左右，及上下排相接的键（下排右移半键）。 */
object AdjacentKeys {
    private val ROWS = listOf("qwertyuiop", "asdfghjkl", "zxcvbnm")

    private val MAP: Map<Char, Set<Char>> = buildMap {
        for ((r, row) in ROWS.withIndex()) for ((i, ch) in row.withIndex()) {
            val n = LinkedHashSet<Char>()
            row.getOrNull(i - 1)?.let(n::add)
            row.getOrNull(i + 1)?.let(n::add)
            ROWS.getOrNull(r - 1)?.let { up -> up.getOrNull(i)?.let(n::add); up.getOrNull(i + 1)?.let(n::add) }
            // Up takes index i and i+1, down takes i−1 and i; for 's' this yields a, d, w, e, z,
            // x.
            ROWS.getOrNull(r + 1)?.let { down -> down.getOrNull(i - 1)?.let(n::add); down.getOrNull(i)?.let(n::add) }
            put(ch, n)
        }
    }

    fun neighbors(ch: Char): Set<Char> = MAP[ch] ?: emptySet()

    fun isNeighbor(a: Char, b: Char): Boolean = b in neighbors(a)
}
