/*
 * Sorts DictEntry items by descending freq; any other type fails the cast.
 */
package com.zenvatix.engine

import kotlin.comparisons.compareValues

class InputEngineSentenceFreqComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T) = compareValues(
        (b as DictEntry).freq,
        (a as DictEntry).freq
    )
}
