package com.zenvatix.engine

import kotlin.comparisons.compareValues

/**
 * Comparator for [InputEngine.Candidate] — higher score wins. The previous
 * comparator runs first; this is the fallback.
 */
class InputEngineCandidatesScoreComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Score is read only when previous returns 0; passing b before a makes scores descend.
        val cmp = previous.compare(a, b)
        // Higher score first.
        return if (cmp == 0) compareValues(
            (b as InputEngine.Candidate).score,
            (a as InputEngine.Candidate).score
        )
        else cmp
    }
}
