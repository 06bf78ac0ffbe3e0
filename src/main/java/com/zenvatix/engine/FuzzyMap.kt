/*
 * Builds a symmetric table from each known syllable to the syllables it may be confused with,
 * according to the fuzzy switches in InputConfig. For each syllable, build asks every enabled rule
 * to propose one or more partner spellings. addPair keeps a pair only when both spellings are in
 * the syllable set, and records it in both directions. When fuzzy input is disabled the table is
 * empty, so variants returns just the syllable itself.
 */
package com.zenvatix.engine

/**
 * 模糊音映射。给定一组"完整音节"和开关，预计算每个音节在当前配置下所有等价音。
 *
 * 等价是**对称**的：例如 z↔zh、n↔l、an↔ang 任意方向都成立。
 *
 * 用法:
 *   FuzzyMap.build(syllables, config).variants("zh") → {"zh", "z"}
 */
class FuzzyMap private constructor(
    private val equivalents: Map<String, Set<String>>,
) {
    /** 取该音节及其模糊等价音 (包含自身)。 */
    fun variants(syllable: String): Set<String> = equivalents[syllable] ?: setOf(syllable)

    companion object {
        private val NASAL_PAIRS = listOf("an" to "ang", "en" to "eng", "in" to "ing", "uan" to "uang", "ian" to "iang", "un" to "ong")

        fun build(syllables: Set<String>, config: InputConfig): FuzzyMap {
            if (!config.fuzzyEnabled) return FuzzyMap(emptyMap())

            val map = HashMap<String, MutableSet<String>>()
            for (s in syllables) {
                // Seeds each syllable with itself so its variant set always contains the original,
                // even when no rule produces a valid partner.
                map.getOrPut(s) { mutableSetOf(s) }
                if (config.fuzzyRetroflex) applyRetroflex(s) { a, b -> addPair(syllables, map, a, b) }
                if (config.fuzzyNasal) applyNasal(s) { a, b -> addPair(syllables, map, a, b) }
                if (config.fuzzyNL) applyOnsetSwap(s, 'n', 'l') { a, b -> addPair(syllables, map, a, b) }
                if (config.fuzzyFH) applyOnsetSwap(s, 'f', 'h') { a, b -> addPair(syllables, map, a, b) }
                if (config.fuzzyRL) applyOnsetSwap(s, 'r', 'l') { a, b -> addPair(syllables, map, a, b) }
                if (config.fuzzyJqx) applyJqx(s) { a, b -> addPair(syllables, map, a, b) }
                if (config.fuzzyZeroInitial) applyZeroInitial(s, syllables) { a, b -> addPair(syllables, map, a, b) }
            }
            // Copies each mutable set to a read-only set, so the finished map cannot be changed
            // through variants.
            return FuzzyMap(map.mapValues { it.value.toSet() })
        }

        private fun addPair(
            syllables: Set<String>,
            map: HashMap<String, MutableSet<String>>,
            a: String,
            b: String,
        ) {
            // 仅在两端都是真实音节时建立等价关系
            if (!syllables.contains(a) || !syllables.contains(b)) return
            if (a == b) return
            // Adding both directions makes one-way rules such as applyOnsetSwap produce symmetric
            // equivalence; for example n to l on "nan" also makes "lan" list "nan".
            map.getOrPut(a) { mutableSetOf(a) }.add(b)
            map.getOrPut(b) { mutableSetOf(b) }.add(a)
        }

        /** z↔zh, c↔ch, s↔sh */
        private fun applyRetroflex(syl: String, add: (String, String) -> Unit) {
            // The two-letter prefixes are tested first, so "zhang" maps to "zang" rather than to
            // "zhhang", while "zang" reaches the later branch and maps to "zhang".
            when {
                syl.startsWith("zh") -> add(syl, "z" + syl.drop(2))
                syl.startsWith("ch") -> add(syl, "c" + syl.drop(2))
                syl.startsWith("sh") -> add(syl, "s" + syl.drop(2))
                syl.startsWith("z") && !syl.startsWith("zh") -> add(syl, "zh" + syl.drop(1))
                syl.startsWith("c") && !syl.startsWith("ch") -> add(syl, "ch" + syl.drop(1))
                syl.startsWith("s") && !syl.startsWith("sh") -> add(syl, "sh" + syl.drop(1))
            }
        }

        /** an↔ang, en↔eng, in↔ing, uan↔uang, ian↔iang, un↔ong —— 双向 */
        private fun applyNasal(syl: String, add: (String, String) -> Unit) {
            for ((short, long) in NASAL_PAIRS) {
                // Both endings are tested for every pair, so one syllable can match twice; "huang"
                // ends with "ang" and with "uang", and both give "huan", which the set stores
                // once.
                if (syl.endsWith(long)) add(syl, syl.dropLast(long.length) + short)
                if (syl.endsWith(short)) add(syl, syl.dropLast(short.length) + long)
            }
        }

        /** 首字母 a 换成 b (单向，对称性由 addPair 保证)。 */
        private fun applyOnsetSwap(syl: String, a: Char, b: Char, add: (String, String) -> Unit) {
            when {
                syl.isEmpty() -> Unit
                syl[0] == a -> add(syl, b + syl.drop(1))
            }
        }

        /** j↔z, q↔c, x↔s —— 在等值音节对上启用。 */
        private fun applyJqx(syl: String, add: (String, String) -> Unit) {
            // The table lists each swap in both directions, so the same pair is proposed from
            // whichever end build reaches first.
            val map = mapOf('j' to 'z', 'q' to 'c', 'x' to 's', 'z' to 'j', 'c' to 'q', 's' to 'x')
            val head = syl.firstOrNull() ?: return
            val swap = map[head] ?: return
            add(syl, swap + syl.drop(1))
        }

        /** 零声母混淆 (o↔uo, a↔ang, e↔en) —— 仅作用于元音起首的音节。 */
        private fun applyZeroInitial(syl: String, syllables: Set<String>, add: (String, String) -> Unit) {
            // These rules match whole syllables, not prefixes, and each pair is proposed from both
            // ends; addPair still drops any pair whose partner is not in the syllable set.
            if (syl == "o") add("o", "uo")
            if (syl == "uo") add("uo", "o")
            if (syl == "a") add("a", "ang")
            if (syl == "ang") add("ang", "a")
            if (syl == "e" && syllables.contains("en")) add("e", "en")
            if (syl == "en") add("en", "e")
        }
    }
}
