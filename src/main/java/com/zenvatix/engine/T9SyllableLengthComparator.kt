package com.zenvatix.engine

import kotlin.comparisons.compareValues

/**
 * Comparator for [String] (single syllable) — on a tie of the previous
 * comparator, the longer syllable comes first.
 */
class T9SyllableLengthComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val cmp = previous.compare(a, b)
        if (cmp != 0) return cmp
        // Swapped arguments put the longer syllable first; equal lengths return 0 for any later
        // comparator.
        return compareValues((b as String).length, (a as String).length)
    }
}
