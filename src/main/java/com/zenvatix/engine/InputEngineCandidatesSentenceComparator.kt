package com.zenvatix.engine

import kotlin.comparisons.compareValues

/**
 * Comparator for [InputEngine.Candidate] — a composed-sentence candidate
 * comes before a non-sentence one. If both items are the same kind, returns 0
 * (second-level comparators handle them).
 */
class InputEngineCandidatesSentenceComparator<T> : Comparator<T> {
    /**
     * Arguments swapped so true sorts before false; a non-Candidate argument throws
     * ClassCastException.
     */
    override fun compare(a: T, b: T) = compareValues(
            (b as InputEngine.Candidate).isSentence,
            (a as InputEngine.Candidate).isSentence
        )
}
