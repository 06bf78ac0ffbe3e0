/*
 * Sorts InputEngine.Beam items by descending score; any other type fails the cast.
 */
package com.zenvatix.engine

import kotlin.comparisons.compareValues

class InputEngineSentenceBeamComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T) = compareValues(
        (b as InputEngine.Beam).score,
        (a as InputEngine.Beam).score
    )
}
