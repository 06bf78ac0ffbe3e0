/*
 * Declares three match kinds; their ordinals follow declaration order.
 */
package com.zenvatix.engine

enum class MatchKind {
    EXACT,
    FUZZY,
    CORRECTION
}
