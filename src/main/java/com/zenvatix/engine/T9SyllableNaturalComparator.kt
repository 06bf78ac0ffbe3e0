package com.zenvatix.engine

import kotlin.comparisons.compareValues

/**
 * Comparator for [String] (single syllable) — alphabetical order to break ties
 * deterministically after the previous comparator.
 */
class T9SyllableNaturalComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val cmp = previous.compare(a, b)
        // Last tie-breaker, plain String order, so distinct syllables never compare equal.
        return if (cmp == 0) compareValues(a as String, b as String) else cmp
    }
}
