/*
 * Turns the match features of a candidate word into an integer ranking score, and offers next-word
 * helpers. wordScore and t9WordScore follow one pattern: a large matched-length term, log-scaled
 * frequency terms multiplied by 1000 and truncated, then fixed penalties for prefix, fuzzy or
 * corrected matches, and finally additive follow and industry boosts. followBonus and nextWords
 * both read one fixed bigram table. dpAdjust gives a per-word adjustment that depends only on word
 * length.
 */
package com.zenvatix.engine

/**
 * 排序模型：
 *   score = α·log2(1+freq) + β·log2(1+userFreq) + γ·tagBoost
 *         + δ·exactBoost + ε·matchedLength + follow − correctionPenalty
 *
 * 系数初值：
 *   α=1.0 β=1.2 γ=3.0 δ=2.0 ε=10000
 */
object Ranker {

    const val ALPHA: Double = 1.0
    const val BETA: Double = 1.2
    const val GAMMA: Double = 3.0
    const val DELTA_EXACT: Double = 2.0
    const val DELTA_PREFIX: Double = 1.0
    /** 匹配输入长度奖励，压倒所有频次项。 */
    const val MATCH_LEN_WEIGHT: Int = 10000
    /** 前缀匹配（非精确）的基础惩罚。 */
    const val PREFIX_PENALTY: Int = 800
    /** 模糊音：每个音节修正惩罚（平翘舌/前后鼻音等）。 */
    const val FUZZY_PENALTY_PER_SYLLABLE: Int = 3000
    /** 纠错：基础惩罚，叠加代价权重。 */
    const val CORRECTION_BASE_PENALTY: Int = 5000
    /** 缩放系数：所有加权项乘到整数分值。 */
    const val SCALE: Int = 1000
    /** DP：每多一个字的奖励。 */
    const val EXTRA_CHAR_BONUS: Int = 4000
    /** DP：单字惩罚。 */
    const val SINGLE_CHAR_PENALTY: Int = 18000
    /** DP：每个词的固定惩罚。 */
    const val WORD_COUNT_PENALTY: Int = 8000
    /** 用户接续次数的缩放系数。 */
    const val FOLLOW_SCALE: Int = 400
    const val SENTENCE_BOOST: Int = 50000

    /**
     * DP 公式：
     *   蓝色（单字）: -18000 - 8000
     *   绿色（二字） : 4000 - 8000
     *   黄色（三字+）: (L-1)*4000 - 8000
     */
    fun dpAdjust(word: String): Int {
        // Length counts UTF-16 units. For length 1: −18000 − 8000 = −26000. For length 2: 4000 −
        // 8000 = −4000. Length 3 gives 0 and length 4 gives +4000. An empty word falls into the
        // single-character branch.
        val L = word.length
        val base = if (L <= 1) -SINGLE_CHAR_PENALTY else (L - 1) * EXTRA_CHAR_BONUS
        return base - WORD_COUNT_PENALTY
    }

    fun wordScore(
        freq: Int,
        userFreq: Int,
        tag: Tag,
        matchedLength: Int,
        exact: Boolean,
        kind: MatchKind = MatchKind.EXACT,
        fuzzySyllables: Int = 0,
        correctionCost: Double = 1.0,
        followBonus: Int = 0,
        sceneIndustryBoost: Int = 0,
    ): Int {
        // tagBoost returns 0.0 for every tag, so the γ term adds nothing to core.
        val exactBoost = if (exact) DELTA_EXACT else DELTA_PREFIX
        // Each matched input character adds 10000. For example, matchedLength 2, freq 0, userFreq
        // 0, exact gives 20000 + 0 + 0 + 0 + 2000 = 22000; raising freq to 7 adds about 3000 (log2
        // 8 · 1000, truncated).
        val matchTerm = matchedLength * MATCH_LEN_WEIGHT
        // 各加权项分别取整后相加
        val core = (log2(freq + 1.0) * ALPHA * SCALE).toInt() +
            (log2(userFreq + 1.0) * BETA * SCALE).toInt() +
            (tagBoost(tag) * GAMMA * SCALE).toInt() +
            (exactBoost * SCALE).toInt()
        var score = matchTerm + core

        // A prefix match gets 1000 from exactBoost and loses 800 here, netting 200, against 2000
        // for an exact match.
        if (!exact) score -= PREFIX_PENALTY
        when (kind) {
            MatchKind.EXACT -> { /* none */ }
            MatchKind.FUZZY -> score -= FUZZY_PENALTY_PER_SYLLABLE * fuzzySyllables
            // With the default cost of 1.0, a correction loses 5000 + 1000 = 6000, and a 0.8
            // neighbour-key correction loses 5800. A fuzzy match loses 3000 per syllable, so two
            // syllables cost 6000.
            MatchKind.CORRECTION -> {
                score -= CORRECTION_BASE_PENALTY
                score -= (correctionCost * SCALE).toInt()
            }
        }
        score += followBonus

        // industry 类加权。
        if (tag.isIndustry && sceneIndustryBoost != 0) score += sceneIndustryBoost
        return score
    }

    /**
     * T9 路径词分（业务词核心路径使用）。
     *
     * 相比 [wordScore]：
     *  - [emission] ×2 计入分值；freq 系数降为 0.35，userFreq 仍为 β。
     *  - 完整匹配（exact==true）加 1600，前缀匹配加 400。
     *  - 行业词在 [emission] 为 0 时降权 500。
     */
    fun t9WordScore(
        freq: Int,
        userFreq: Int,
        tag: Tag,
        matchedLength: Int,
        exact: Boolean,
        emission: Int,
        kind: MatchKind = MatchKind.EXACT,
        fuzzySyllables: Int = 0,
        correctionCost: Double = 1.0,
        followBonus: Int = 0,
        sceneIndustryBoost: Int = 0,
    ): Int {
        // An exact match adds 1600, while a prefix match adds 400 and then loses 800 below,
        // netting −400. For example, matchedLength 3, emission 250, freq 0, userFreq 0, exact
        // gives 30000 + 500 + 0 + 0 + 1600 = 32100.
        var score = matchedLength * MATCH_LEN_WEIGHT +
            emission * 2 +
            (log2(freq + 1.0) * 0.35 * SCALE).toInt() +
            (log2(userFreq + 1.0) * BETA * SCALE).toInt() +
            (if (exact) 1600 else 400)
        if (!exact) score -= PREFIX_PENALTY
        when (kind) {
            MatchKind.EXACT -> {}
            MatchKind.FUZZY -> score -= FUZZY_PENALTY_PER_SYLLABLE * fuzzySyllables
            MatchKind.CORRECTION -> {
                score -= CORRECTION_BASE_PENALTY
                score -= (correctionCost * SCALE).toInt()
            }
        }
        score += followBonus
        if (tag.isIndustry && sceneIndustryBoost != 0) score += sceneIndustryBoost

        // 行业词无 emission 时降权。
        if (tag.isIndustry && emission == 0) score -= 500
        return score
    }

    /** 接续奖励。 */
    fun followBonus(prev: String?, next: String, userFollows: Int): Int {
        // For example, userFollows 2 after "刹车" with next "片" gives 2·400 + 800 = 1600; a null
        // prev yields only the per-follow part.
        var f = userFollows * FOLLOW_SCALE
        if (prev != null) {
            val nexts = STATIC_BIGRAM[prev].orEmpty()
            if (next in nexts) f += 800
        }
        return f
    }

    /** 静态兜底 bigram。 */
    private val STATIC_BIGRAM: Map<String, Set<String>> = mapOf(
        "你好" to setOf("我们", "吗"),
        "今天" to setOf("天气", "怎么样"),
        "刹车" to setOf("片", "盘"),
        "安全" to setOf("气囊"),
        "怎么" to setOf("样", "办"),
        "有没有" to setOf("货"),
        "多少" to setOf("钱"),
        "刹车片" to setOf("多少", "原厂", "传感器"),
        "波箱" to setOf("油", "维修"),
        "正时" to setOf("皮带"),
        "正时皮带" to setOf("更换"),
        "安全气囊" to setOf("传感器"),
        "谢谢" to setOf("你"),
        "不是" to setOf("吗"),
        "可以" to setOf("吗"),
        "现在" to setOf("怎么样"),
        "真的" to setOf("吗"),
        "没有" to setOf("了"),
        "知道" to setOf("了"),
        "明天" to setOf("见"),
        "天气" to setOf("好"),
        "配件" to setOf("报价"),
        "有货" to setOf("吗"),
        "库存" to setOf("多少"),
        "适配" to setOf("车型"),
        "非常" to setOf("好"),
        "比较" to setOf("好"),
        "很好" to setOf("啊"),
        "为什么" to setOf("呢"),
        "怎么样" to setOf("了"),
    )

    /**
     * An unknown prev yields an empty list; a known one lists its successors in the order written,
     * since setOf keeps insertion order.
     */
    fun nextWords(prev: String): List<String> = STATIC_BIGRAM[prev]?.toList().orEmpty()

    /**
     * log2(1) is 0, so a zero frequency or zero user frequency adds nothing to a score.
     */
    private fun log2(x: Double): Double = Math.log(x) / Math.log(2.0)

    fun tagBoost(tag: Tag): Double = 0.0
}
