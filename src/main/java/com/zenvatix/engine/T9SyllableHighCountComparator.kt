package com.zenvatix.engine

import kotlin.comparisons.compareValues

/**
 * Comparator for [String] (single syllable) — on a tie of the previous
 * comparator, the syllable with the higher [InputEngine.t9SyllableHighCount]
 * comes first.
 */
class T9SyllableHighCountComparator<T>(private val previous: Comparator<T>, private val engine: InputEngine) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val cmp = previous.compare(a, b)
        // Swapped arguments put the higher count first; t9SyllableHighCount runs only on ties of
        // previous.
        return if (cmp == 0) compareValues(engine.t9SyllableHighCount(b as String), engine.t9SyllableHighCount(a as String)) else cmp
    }
}
