package com.zenvatix.engine

/**
 * InputConfig — centralised configuration surface for the input engine.
 *
 * Grouped by domain. Every borrowed strategy ships with a default toggle.
 */
data class InputConfig(
    // ── Fuzzy pinyin (模糊音) ────────────────────────────────────────────────
    val fuzzyEnabled: Boolean = true,
    /** zh↔z, ch↔c, sh↔s */
    val fuzzyRetroflex: Boolean = true,
    /** en↔eng, in↔ing, an↔ang */
    val fuzzyNasal: Boolean = true,
    /** n↔l */
    val fuzzyNL: Boolean = false,
    /** f↔h */
    val fuzzyFH: Boolean = false,
    val fuzzyJqx: Boolean = false,
    /** r↔l */
    val fuzzyRL: Boolean = false,
    val fuzzyZeroInitial: Boolean = false,

    // ── Correction strategies (纠错策略) ─────────────────────────────────────
    val correctionEnabled: Boolean = true,
    val correctionLevel: CorrectionLevel = CorrectionLevel.MEDIUM,
    val candidateThreshold: Int = 3,

    // ── Scene boost (场景优化) ───────────────────────────────────────────────
    val sceneIndustryBoost: Int = 0,

    // ── Sentence composition (整句组句) ──────────────────────────────────────
    val sentenceWindow: Int = 48,
    /** Beam width for sentence composition lattice. */
    val sentenceBeam: Int = 8,
    /** Max sentence candidates to surface above phrase candidates. */
    val maxSentences: Int = 3,
) {
    /**
     * southFuzzy returns a new copy; base and DEFAULT are left unchanged because data class copy
     * builds a new instance.
     */
    companion object {
        /**
         * Kept apart from the per-instance sceneIndustryBoost field, whose default is 0.
         */
        const val SCENE_INDUSTRY_BOOST = 400

        /**
         * Built from constructor defaults alone; also the default base for southFuzzy.
         */
        val DEFAULT = InputConfig()

        /** Enables n↔l and f↔h on top of [base]. */
        fun southFuzzy(base: InputConfig = DEFAULT) = base.copy(
            fuzzyNL = true,
            fuzzyFH = true,
        )
    }
}
