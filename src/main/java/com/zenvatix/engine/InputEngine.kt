/*
 * Turns a typed code, either pinyin letters or nine-key T9 digits, into ranked word and sentence
 * candidates, and tracks the input session around them. Keystrokes build up in composing through
 * input and backspace. candidates gathers mode-specific dictionary matches, merges them with
 * beam-searched sentences, boosts recent picks and moves single characters to the front for a
 * complete syllable. commit strips the matched prefix, updates the user layer and, once composing
 * is empty, may learn a compound from the session's committed parts. In T9 mode, locked syllables
 * in t9Picked filter later candidates, and backspace, commit and reset keep them aligned with
 * composing.
 */
package com.zenvatix.engine

import java.io.File

/**
 * 聚合引擎：输入码（字母或 T9 数字）→ 候选词 / 整句。
 *
 * 字母模式候选来源：
 *  1. 整串精确（含 ü 等价键）
 *  2. 整串前缀（降权）
 *  3. 首字母缩写 INITIALS
 *  4. 最长精确前缀 / 首音节单字（剩余串留待继续输入）
 *  5. 模糊音 / 纠错兜底
 *
 * 整句候选：对输入做分段束搜索，每句至多 8 词；两模式共用。
 *
 * T9 模式：数字来自九宫格，一键多字母；可由音节选择条锁定前缀音节，与字母模式共享评分核心。
 */
class InputEngine(
    private val dict: Dictionary,
    private val segmenter: Segmenter,
    /** 用户高频/造词层；测试注入空的，运行时默认实例。 */
    val userDict: UserDict = UserDict(),
    private val t9Model: T9Model = T9Model.loadDefault(),
) {
    /** 模糊音映射（首次使用时从音节表构建）。 */
    private val fuzzyMap: FuzzyMap by lazy { FuzzyMap.build(segmenter.syllables, inputConfig) }

    /** 由 refreshFuzzyMap 重建后覆盖 fuzzyMap 的 lazy 初始值 */
    private var _fuzzyMapCache: FuzzyMap? = null

    /** 按当前配置重建模糊音映射 */
    fun refreshFuzzyMap() {
        // The lazy fuzzyMap reads inputConfig once, at first use, so this must be called after
        // changing inputConfig for new fuzzy settings to take effect.
        _fuzzyMapCache = FuzzyMap.build(segmenter.syllables, inputConfig)
    }

    /** 返回当前有效的模糊音映射 */
    private fun activeFuzzyMap(): FuzzyMap = _fuzzyMapCache ?: fuzzyMap
    /**
     * Built from the segmenter's syllable list on first use by T9 preview, fuzzy or correction
     * lookups, then reused.
     */
    private val t9SyllableIndex: T9.SyllableIndex by lazy { T9.SyllableIndex(segmenter.syllables) }

    enum class InputMode { LETTER, T9 }

    /** 输入方式：可热切换，切换时清空当前审读串。 */
    var inputMode: InputMode = InputMode.LETTER
        set(value) {
            // Only a real change resets. Assigning the same mode keeps composing, the locked
            // syllables and the association anchor.
            if (field != value) {
                field = value
                reset()
            }
        }

    /** 原始输入码（字母模式含 `'` 切分符；T9 模式为纯数字）。 */
    var composing: String = ""
        /**
         * Changed only by input, backspace, commit, commitRaw and reset, which is what lets
         * t9Picked stay a prefix of it.
         */
        private set

    /** T9 模式下已由候选选定的前缀音节（其码构成 composing 的前缀），如 ["li","ba"] 对应 composing 前缀 5422。 */
    private val t9Picked: MutableList<String> = mutableListOf()
    /**
     * Each pinyin letter maps to one T9 digit, so the locked syllables' letter count equals the
     * digits they cover; for example [li, ba] gives 4.
     */
    private val t9PickedLength: Int get() = t9Picked.sumOf { it.length }

    /** 单次 composing 会话内已提交的 (字面, 拼音段)，用于 compound 学习。 */
    private val committedParts = mutableListOf<Pair<String, List<String>>>()

    /** 上一个已提交词（联想锚点）。 */
    private var lastCommitted: String? = null

    /** compositionCode -> 最近一次选词，用于“用户刚选过的词在同条件下优先显示”。 */
    private val recentPickByCode = LinkedHashMap<String, String>()
    /** T9 数字模式下：T9码 -> 最近一次选定的音节（如 "634" -> "mei"）。 */
    private val recentT9SyllableByCode = LinkedHashMap<String, String>()

    /** 当前输入配置。默认值确保未接入时行为不变。 */
    var inputConfig: InputConfig = InputConfig.DEFAULT

    /** 运行期采纳统计（会话内）。 */
    data class CommitStats(var commits: Int = 0, var sentenceCommits: Int = 0)
    /**
     * Mutated in place by commit and never cleared by reset, so it counts across sessions for the
     * engine's lifetime.
     */
    val commitStats = CommitStats()

    val dictSize: Int get() = dict.size

    /** composing 的展示串：字母模式加切分符，T9 模式把数字解码为拼音供人眼校对。 */
    val displayComposing: String
        get() {
            if (composing.isEmpty()) return ""
            if (inputMode == InputMode.LETTER) return displayLetterComposing(composing)
            if (inputMode != InputMode.T9) return composing
            // Locked syllables are shown as chosen; only the unlocked digits after them are
            // decoded.
            val py = mutableListOf<String>().apply { addAll(t9Picked) }
            var remaining = composing.drop(t9PickedLength)
            while (remaining.isNotEmpty()) {
                // Decodes one chunk at a time and continues on what is left. If a chunk cannot be
                // decoded, the loop stops and the undecoded tail is left out of the display.
                val preview = decodeT9PreviewChunk(remaining) ?: break
                // Stops the loop if a chunk reports no consumed digits, which would otherwise
                // never shrink remaining.
                if (preview.consumed <= 0) break
                py.addAll(preview.syllables)
                remaining = remaining.drop(preview.consumed)
            }
            return py.joinToString("'")
        }

    /** 追加输入（字母模式只收 a-z/0-9/'；T9 模式只收 T9 数字键；其余静默忽略）。 */
    fun input(letters: String) {
        val addition = when (inputMode) {
            // Letters are lowercased before filtering, so A becomes a. Spaces and any punctuation
            // other than the apostrophe are dropped.
            InputMode.LETTER -> letters.lowercase().filter { it in 'a'..'z' || it in '0'..'9' || it == '\'' }
            InputMode.T9 -> letters.filter { T9.isT9Digit(it) }
        }
        // An input with nothing accepted appends an empty string and leaves composing unchanged.
        composing += addition
    }

    /** 退格一个符；同步回收 T9 已选中的前缀音节（保持“T9码 ↔ 拼音”逐音节对应）。 */
    fun backspace(): Boolean {
        if (composing.isEmpty()) return false
        composing = composing.dropLast(1)
        // Drops locked syllables from the end until they fit the shorter composing; for example
        // picked [li, ba] (4 digits) with composing cut from 4 to 3 removes ba and keeps li.
        while (t9Picked.isNotEmpty() && t9PickedLength > composing.length) t9Picked.removeAt(t9Picked.size - 1)
        // An emptied composing ends the session, so parts committed earlier are not later joined
        // into a compound.
        if (composing.isEmpty()) committedParts.clear()
        return true
    }

    /**
     * Clears session state, including the association anchor, but keeps userDict, both recent-pick
     * maps and commitStats.
     */
    fun reset() {
        composing = ""
        t9Picked.clear()
        committedParts.clear()
        lastCommitted = null
    }

    /**
     * matchedLength counts characters of composing, including apostrophes when a candidate covers
     * the whole letter input, and is exactly what commit drops.
     */
    data class Candidate(
        val word: String,
        val matchedLength: Int,     // 该候选覆盖的输入长度（用于提交与剩余串扣除）
        val standardName: String? = null,
        val score: Int = 0,         // 综合分，降序排序依据
        val matchKind: MatchKind = MatchKind.EXACT,
        val isSentence: Boolean = false,
    )

    /** 提交候选的结果：已上屏文字 + 扣除后的剩余输入串（剩余非空即“半句悬停”）。 */
    data class CommitResult(val text: String, val remaining: String)

    /**
     * 提交一个候选，扣除已匹配的前缀。
     * T9 模式：拼音段取与该词对应的精确词条的拼音，查不到时以数字码本身代替。
     */
    fun commit(candidate: Candidate): CommitResult {
        /**
         * Clamped so a candidate longer than the current composing consumes all of it rather than
         * overrunning.
         */
        val consumed = candidate.matchedLength.coerceAtMost(composing.length)
        val code = composing.take(consumed)
        composing = composing.drop(consumed)
        /**
         * Releases locked T9 syllables inside the consumed prefix so t9Picked again describes the
         * front of the new composing.
         */
        consumePickedPrefix(consumed)
        userDict.recordUse(candidate.word)
        // 二元联想：记录上一个已提交词与本次选词的共现。
        if (lastCommitted != null) userDict.recordFollow(lastCommitted!!, candidate.word)
        lastCommitted = candidate.word
        // 记录 compositionCode -> 选词；最近一次选择优先。
        recentPickByCode.remove(code)
        recentPickByCode[code] = candidate.word
        /**
         * One entry is added per commit, so evicting the single oldest entry keeps the map at
         * MAX_RECENT_CODES.
         */
        if (recentPickByCode.size > MAX_RECENT_CODES) {
            val it = recentPickByCode.iterator()
            if (it.hasNext()) {
                it.next()
                it.remove()
            }
        }
        val segments = when (inputMode) {
            // Letter mode re-segments the consumed code; a code that does not segment is stored as
            // one raw segment.
            InputMode.LETTER -> segmenter.segment(code) ?: listOf(code)
            // T9 mode takes the pinyin of the entry with the same word under this code. If none
            // matches, the digit string is stored, and learnFromSession rejects any session
            // containing it because digits are not a-z.
            InputMode.T9 -> dict.exactFullT9(code).firstOrNull { it.word == candidate.word }?.pinyin ?: listOf(code)
        }
        committedParts.add(candidate.word to segments)
        commitStats.commits++
        if (candidate.isSentence) commitStats.sentenceCommits++
        if (composing.isEmpty()) learnFromSession()
        return CommitResult(candidate.word, composing)
    }

    /** 原样提交当前输入码并清空状态。 */
    fun commitRaw(): CommitResult {
        // Read before reset clears it. Raw commits do not touch user counts, follow pairs or
        // recent picks.
        val text = composing
        reset()
        return CommitResult(text, "")
    }

    /**
     * 联想：上一个已提交词 → 可能的下一个词。
     * 来源：用户共现（最高）→ 内置模板 → 词典"以该词起头的词"做前缀联想（其后部分为预测词），均去重。
     */
    fun associations(limit: Int = 20): List<String> {
        // With no previous commit there is nothing to predict from.
        val anchor = lastCommitted ?: return emptyList()
        val ordered = LinkedHashSet<String>() // 保留插入序（共现>模板>词典），去重
        // The set keeps the first position a word was added at, so a duplicate from a later source
        // does not move it.
        ordered += userDict.followsOf(anchor)                       // 你自己的习惯最优先
        ordered += Ranker.nextWords(anchor)                          // 内置语义模板补位
        // Each dictionary word that starts with the anchor contributes its remainder; for example
        // anchor 你 and entry 你好 give 好. An entry equal to the anchor leaves an empty rest and is
        // skipped.
        for ((word, _) in dict.wordsWithPrefix(anchor, limit)) {     // 再用真实词条兜底
            val rest = word.substring(anchor.length)
            if (rest.isNotEmpty()) ordered += rest
            if (ordered.size >= limit) break
        }
        // The first two sources are not capped, so take trims the combined list to limit.
        return ordered.take(limit)
    }

    /** 记录一次联想选词（供 IME 在候选面板显示期采纳联想时调用）。 */
    fun pickAssociation(word: String) {
        // Same user-layer bookkeeping as commit, without touching composing or recent picks. The
        // picked word becomes the new anchor, so associations can be chained.
        userDict.recordUse(word)
        if (lastCommitted != null) userDict.recordFollow(lastCommitted!!, word)
        lastCommitted = word
    }

    /** 显式清理联想锚点（如切换输入框后避免带着上一次输入框的锚点）。 */
    fun clearAssociation() { lastCommitted = null }

    /** T9 模式下的音节选择条：列出编码是*未选中前缀*之后数字的前缀的音节（如 5422 → li、ji 等）。 */
    fun t9SyllableOptions(limit: Int = 20): List<String> {
        if (inputMode != InputMode.T9) return emptyList()
        // Only digits after the locked syllables are considered, so picks chain from left to
        // right.
        val rest = composing.drop(t9PickedLength)
        if (rest.isEmpty()) return emptyList()
        val matches = ArrayList<String>()
        for (py in segmenter.syllables) {
            // A syllable qualifies when its whole code is a prefix of the rest; with rest 5422,
            // both li and ji encode to 54 and qualify.
            if (rest.startsWith(T9.encode(py))) matches += py
        }
        // Order: the syllable last picked for this same code first, then more high-frequency
        // single characters, then longer syllables covering more digits, then alphabetical as a
        // stable tie-break.
        val sorted = matches.sortedWith(
            compareByDescending<String> { recentT9SyllableByCode[T9.encode(it)] == it }
                .thenByDescending { t9SyllableHighCount(it) }
                .thenByDescending { it.length }
                .thenBy { it }
        )
        return sorted.take(limit)
    }

    /**
     * Counts single-character entries for this exact pinyin whose frequency is at least
     * T9_SYL_HIGH_FREQ; used as a popularity measure when ordering syllable options.
     */
    internal fun t9SyllableHighCount(py: String): Int =
        dict.exactFull(py).count { it.word.length == 1 && it.freq >= T9_SYL_HIGH_FREQ }

    /** 选定 T9 数字段中的一个音节（记为已锁定前缀）。 */
    fun pickT9Syllable(syllable: String) {
        if (inputMode != InputMode.T9) return
        val rest = composing.drop(t9PickedLength)
        // A syllable whose code is not a prefix of the unlocked rest is ignored, which keeps
        // t9Picked spelling a prefix of composing.
        if (rest.startsWith(T9.encode(syllable))) {
            t9Picked.add(syllable)
            val code = T9.encode(syllable)
            // Same recency pattern as recentPickByCode: re-insert at the end, then evict the
            // oldest beyond MAX_RECENT_T9_SYL.
            recentT9SyllableByCode.remove(code)
            recentT9SyllableByCode[code] = syllable
            if (recentT9SyllableByCode.size > MAX_RECENT_T9_SYL) {
                val it = recentT9SyllableByCode.iterator()
                if (it.hasNext()) {
                    it.next()
                    it.remove()
                }
            }
        }
    }

    /** 开头的纯字母段可分词时加切分符，其后的其余部分原样接在末尾。 */
    private fun displayLetterComposing(raw: String): String {
        // Only the leading run of a-z is segmented; the first digit or apostrophe ends it.
        val letters = raw.takeWhile { it in 'a'..'z' }
        val rest = raw.drop(letters.length)
        val syllables = segmenter.segment(letters)
        return when {
            // For example nihao3, if nihao segments as [ni, hao], shows as ni'hao'3, with the
            // whole tail joined as one element. If the run cannot be segmented, raw is shown
            // unchanged.
            syllables != null && rest.isEmpty() -> syllables.joinToString("'")
            syllables != null -> (syllables + rest).joinToString("'")
            else -> raw
        }
    }

    /**
     * Tries progressively weaker decodings and returns the first hit: a word with this whole code,
     * a word whose code extends it (pinyin cut to the typed length), the longest exactly matching
     * prefix word, a syllable segmentation, and finally the longest syllable at the start. The
     * prefix-word step and the last step may consume fewer digits than given, so the display loop
     * continues on the rest.
     */
    private fun decodeT9PreviewChunk(rawDigits: String): PreviewChunk? {
        dict.exactFullT9(rawDigits).maxByOrNull(::previewScore)?.let { return PreviewChunk(it.pinyin, rawDigits.length) }

        dict.prefixFullT9(rawDigits, 8).maxByOrNull(::previewScore)?.let {
            return PreviewChunk(truncatePinyin(it.pinyin, rawDigits.length), rawDigits.length)
        }

        val exactPrefixLen = dict.longestExactPrefixT9(rawDigits)
        if (exactPrefixLen in 1 until rawDigits.length) {
            val prefix = rawDigits.substring(0, exactPrefixLen)
            dict.exactFullT9(prefix).maxByOrNull(::previewScore)?.let {
                return PreviewChunk(it.pinyin, exactPrefixLen)
            }
        }

        t9SyllableIndex.segmentPrimary(rawDigits)?.let { return PreviewChunk(it, rawDigits.length) }
        t9SyllableIndex.matchAt(rawDigits, 0).maxByOrNull { it.second }?.let {
            return PreviewChunk(listOf(it.first), it.second)
        }
        return null
    }

    /**
     * Weights the T9 model's emission twice as much as dictionary frequency. It always scores
     * against the whole unlocked rest of composing, not just the chunk being decoded.
     */
    private fun previewScore(e: DictEntry): Int {
        val remaining = composing.drop(t9PickedLength)
        return t9Model.emission(remaining, e.word, e.t9FullKey) * 2 + e.freq
    }

    /**
     * Takes one letter per digit until targetDigits letters are used; for example [zhong, guo]
     * with 7 gives [zhong, gu], and with 5 gives [zhong] because the loop stops once used reaches
     * the target.
     */
    private fun truncatePinyin(py: List<String>, targetDigits: Int): List<String> {
        val out = mutableListOf<String>()
        var used = 0
        for (s in py) {
            if (used >= targetDigits) break
            val take = minOf(s.length, targetDigits - used)
            out += s.take(take)
            used += take
        }
        return out
    }

    /** 提交消耗了 consumed 个字符：把 t9Picked 里对应音节前缀一并回收。 */
    private fun consumePickedPrefix(consumed: Int) {
        // Removes whole locked syllables from the front while they fit. A commit that cuts through
        // a syllable clears all remaining locks, since they no longer line up; for example picked
        // [li, ba] with consumed 3 removes li, then clears ba.
        var left = consumed
        while (left > 0 && t9Picked.isNotEmpty()) {
            val first = t9Picked.first()
            if (first.length <= left) { left -= first.length; t9Picked.removeAt(0) } else { t9Picked.clear(); break }
        }
    }

    /** 从持久化恢复用户层状态。compound 的拼音串重新分词得到拼音段。 */
    fun restoreUserState(
        counts: Map<String, Int>,
        compounds: Map<String, String>,
        follows: Map<String, Map<String, Int>> = emptyMap(),
    ) {
        // Compounds are not passed here; they are rebuilt below so each learned entry can also be
        // added to the dictionary.
        userDict.restore(counts, emptyMap())
        userDict.restoreFollows(follows)
        for ((word, py) in compounds) {
            // A stored pinyin string that cannot be segmented is kept as one segment.
            val segs = segmenter.segment(py) ?: listOf(py)
            // learnCompound may return null, in which case nothing is added to the dictionary.
            userDict.learnCompound(word, segs)?.let { dict.add(it) }
        }
    }

    /** 本次会话若恰好由 2-3 段逐段提交且各段拼音均为纯字母，沉淀为 compound（造词层）。 */
    private fun learnFromSession() {
        // A session qualifies only with 2 or 3 parts whose segments are all non-empty and
        // lowercase a-z. For example, committing 你 as [ni] and then 好 as [hao] learns 你好 with [ni,
        // hao].
        val allValid = committedParts.all { (_, segs) -> segs.all { it.isNotEmpty() && it.all { ch -> ch in 'a'..'z' } } }
        if (committedParts.size in 2..3 && allValid) {
            val word = committedParts.joinToString("") { it.first }
            val full = committedParts.flatMap { it.second }
            userDict.learnCompound(word, full)?.let { dict.add(it) }
        }
        // Cleared whether or not anything was learned, so the next session starts empty.
        committedParts.clear()
    }

    /**
     * 计算候选列表（单一 API）。字母模式按输入形态（分段/整串/首字），T9 模式按 T9 数字；
     * 整句候选两模式共用。
     */
    fun candidates(limit: Int = 40): List<Candidate> {
        val input = composing
        if (input.isEmpty()) return emptyList()
        val matches = when (inputMode) {
            InputMode.LETTER -> letterCandidates(input)
            InputMode.T9 -> t9Candidates(input)
        }
        // Sentences are computed in both modes and listed ahead of word matches before
        // deduplication.
        val sentenceMatches = sentenceCandidates(input)
        // Grouped by word and covered length, so the same word at different lengths stays
        // separate. Within a group the comparison adds SENTENCE_BOOST to sentence entries, but the
        // kept candidate keeps its own score.
        val merged = (sentenceMatches + matches)
            .groupBy { it.word to it.matchedLength }
            .map { (_, g) -> g.maxBy { it.score + (if (it.isSentence) Ranker.SENTENCE_BOOST else 0) } } // 同词去重保留最高分
            .map { c ->
                val code = input.take(c.matchedLength)
                // Boosted only when this exact leading code last committed this same word.
                val lastPicked = recentPickByCode[code] == c.word
                if (!lastPicked) c else c.copy(score = c.score + RECENT_PICK_BOOST)
            }
            .sortedWith(compareByDescending<Candidate> { it.score }.thenByDescending { it.matchedLength })
        // 完整单音节候选置顶（字母：标准音节 / T9：完整码）。
        return promoteExactSingles(merged, input, limit)
    }

    /**
     * True only when the whole input segments into exactly one syllable; a null or multi-syllable
     * result is false.
     */
    private fun isCompleteLetterSyllable(input: String): Boolean =
        segmenter.segment(input)?.size == 1

    private fun isCompleteT9Syllable(digits: String): Boolean =
        segmenter.syllables.any { T9.encode(it) == digits }

    /** T9 首字母候选（缩写联想）：只在输入较长、无完整音节、完整词命中不足时生效，避免淹没常规候选。 */
    private fun useT9Initials(digits: String): Boolean {
        // Requires 3 to 8 digits, no single-syllable code, and fewer whole-code hits than
        // candidateThreshold.
        if (digits.length !in 3..8) return false
        if (isCompleteT9Syllable(digits)) return false
        return dict.exactFullT9(digits).size < inputConfig.candidateThreshold
    }

    /** 该词在此编码下是否"次要读法"（它对该码的词频低于它的最高词频 → 多音字如"行/了/得"）。 */
    private fun isAltReading(word: String, input: String): Boolean {
        // A reading is secondary when its frequency under this code is below the word's highest
        // frequency across all readings. A word with no entry under this code is never secondary.
        val keys = if (inputMode == InputMode.T9) dict.exactFullT9(input) else dict.exactFull(input)
        val me = keys.firstOrNull { it.word == word } ?: return false
        return me.freq < dict.maxFreq(word)
    }

    /** 字母/T9 共用：完整单音节输入时，主读音单字置顶（至多 SINGLE_LANE 个），次要读音单字移到末尾。 */
    private fun promoteExactSingles(ranked: List<Candidate>, input: String, limit: Int): List<Candidate> {
        val completeSyllable = when (inputMode) {
            InputMode.LETTER -> isCompleteLetterSyllable(input)
            InputMode.T9 -> isCompleteT9Syllable(input)
        }
        // Without a complete single syllable, the ranked order is kept and only cut to limit.
        if (!completeSyllable)
            return ranked.take(limit)
        // Only single characters that cover the whole input take part. A word is checked against
        // this code's entries, not its score.
        val mainChar = ranked.filter { !it.isSentence && it.word.length == 1 && it.matchedLength == input.length && !isAltReading(it.word, input) }
        val secondary = ranked.filter { !it.isSentence && it.word.length == 1 && it.matchedLength == input.length && isAltReading(it.word, input) }
        val secondarySet = secondary.map { it.word to it.matchedLength }.toSet()
        if (mainChar.isEmpty() && secondarySet.isEmpty())
            return ranked.take(limit)
        // Up to SINGLE_LANE main readings, in score order, go first, then every other candidate,
        // then all secondary readings last. Main readings beyond the lane stay in their ranked
        // place among the rest.
        val promoted = mainChar.take(SINGLE_LANE)
        val promotedSet = promoted.map { it.word to it.matchedLength }.toSet()
        val remaining = ranked.filter { (it.word to it.matchedLength) !in promotedSet && (it.word to it.matchedLength) !in secondarySet }
        val secondaryTail = ranked.filter { (it.word to it.matchedLength) in secondarySet }
        return (promoted + remaining + secondaryTail).take(limit)
    }

    /** ü 的等价键：lv/nv 开头时补上 lu/nu 形式。 */
    private fun umlautKeys(input: String): List<String> = buildList {
        // For example lve gives [lve, lue]; input that does not start with lv or nv gives only
        // itself.
        add(input)
        if (input.startsWith("lv")) add("lu" + input.drop(2))
        if (input.startsWith("nv")) add("nu" + input.drop(2))
    }.distinct()

    private fun letterCandidates(input: String): List<Candidate> {
        val pool = mutableListOf<Candidate>()
        // Dictionary keys use the apostrophe-free form, while full-input candidates use the raw
        // length so commit also consumes the apostrophes.
        val compact = compactLetters(input)
        // Null when the input cannot be fully segmented; the initials, fuzzy and apostrophe
        // filters below depend on it.
        val segments = segmenter.segment(input)

        // ABBR: 英文缩写（拼写==键时直出大写）
        if (compact.isNotEmpty() && compact.all { it in 'a'..'z' } && compact in ENGLISH_ABBREV) {
            // Fixed score of 50000 and full input length, emitted in uppercase.
            pool += Candidate(compact.uppercase(), input.length, score = 50000)
        }

        // COMPOSITE: 字母与数字混合输入
        if (input.any { it in '0'..'9' }) {
            appendMixedCandidates(pool, input)
        }

        // ①整串精确，含 ü 等价键；有显式 `'` 切分时只留拼音与分段一致的词条
        for (key in umlautKeys(compact)) {
            for (e in dict.exactFull(key)) {
                // With an apostrophe, only entries whose pinyin list equals the segmentation are
                // kept; if the segmentation is [xi, an], an entry read [xian] is dropped.
                if ('\'' !in input || e.pinyin == segments) pool += make(e, input.length, exact = true)
            }
        }
        // ②整串前缀（未锁定，自然降权），仅在非完整字母音节时补充
        if (!isCompleteLetterSyllable(input)) {
            // Skipped for a single complete syllable, so for example ma does not pull in every
            // longer word starting with ma.
            for (e in dict.prefixFull(compact)) pool += make(e, input.length, exact = false)
        }
        // ③首字 INITIALS
        if (segmenter.looksLikeInitials(compact) && segments == null && '\'' !in input) {
            for (e in dict.exactInitials(compact)) pool += make(e, input.length, exact = true)
            for (e in dict.prefixInitials(compact)) pool += make(e, input.length, exact = false)
        }
        // ④半句悬停/回退：取“最长可独立成词的前缀”成词并暴露剩余半句。
        //    有显式 `'` 切分（如 ni'hao）时跳过回退（无法安全地按分段映射到原串切前缀）。
        if ('\'' !in input) {
            val exactPrefixLen = dict.longestExactPrefix(compact)
            // The prefix word covers only its own length; after commit the rest stays in
            // composing. Without an apostrophe, compact lengths equal input lengths, so the
            // offsets agree.
            if (exactPrefixLen in 1 until compact.length) {
                val word = compact.substring(0, exactPrefixLen)
                for (e in dict.exactFull(word)) pool += make(e, exactPrefixLen, exact = true)
            }
        }
        // ⑤首音节单字：无显式 `'` 切分且首音节短于全串时，补首音节的单字候选，剩余部分形成半句。
        if ('\'' !in input) {
            val first = segmenter.firstSyllable(compact)
            // Only when the first syllable is shorter than the input; otherwise step ① already
            // covers it.
            if (first != null && first.length < compact.length) {
                for (e in dict.exactFull(first).filter { it.word.length == 1 }) {
                    pool += make(e, first.length, exact = true)
                }
            }
        }

        // ⑥模糊音：直查命中少于阈值且可分词时启用。
        val directCount = umlautKeys(compact).sumOf { dict.exactFull(it).size }
        // Fuzzy needs fewer direct hits than candidateThreshold, a full segmentation and fuzzy
        // enabled.
        if (directCount < inputConfig.candidateThreshold && segments != null && inputConfig.fuzzyEnabled) {
            appendFuzzyCandidates(pool, compact, segments, input.length)
        }
        // ⑦纠错兜底：直查为空、无整串模糊命中且无整句时才引入常见笔误候选。
        val stillWeak = pool.none { it.matchKind == MatchKind.FUZZY && it.matchedLength == input.length }
            && sentenceCandidates(input, false).isEmpty()
        if (directCount == 0 && stillWeak && inputConfig.correctionEnabled) {
            appendCorrectionCandidates(pool, input, input.length)
        }
        return pool
    }

    /** 字母数字混合：字母部分按首字母查，留下字面含数字或全拼以整串起头的词条。 */
    private fun appendMixedCandidates(pool: MutableList<Candidate>, input: String) {
        // Letters and digits are separated wherever they appear; for example a4b gives letters ab
        // and digits 4, and entries with initials ab are kept when the word contains 4 or its full
        // key starts with a4b.
        val letters = input.filter { it in 'a'..'z' }
        val digits = input.filter { it in '0'..'9' }
        if (letters.length in 2..8) {
            val matched = dict.exactInitials(letters).filter {
                it.word.contains(digits, ignoreCase = true) || it.fullKey == input || it.fullKey.startsWith(input)
            }
            for (e in matched) pool += make(e, input.length, exact = true)
        }
    }

    /** 模糊音扩展：展开键直查，结果标为 FUZZY，按模糊音节数降权。 */
    private fun appendFuzzyCandidates(pool: MutableList<Candidate>, input: String, syllables: List<String>, matchedLength: Int) {
        // A snapshot taken before the loop: fuzzy words never repeat an earlier word, but two
        // alternative keys can add the same word, and candidates later merges them by word and
        // length.
        val seen = pool.map { it.word }.toSet()
        for ((alt, cost) in FuzzyExpander.expandKeys(syllables, activeFuzzyMap())) {
            // The unchanged key was already queried directly.
            if (alt == input) continue
            for (e in dict.exactFull(alt)) {
                if (e.word in seen) continue
                pool += make(e, matchedLength, exact = true, kind = MatchKind.FUZZY, fuzzySyllables = cost)
            }
        }
    }

    /** 常见笔误纠错：变体直查，结果标为 CORRECTION。 */
    private fun appendCorrectionCandidates(pool: MutableList<Candidate>, input: String, matchedLength: Int) {
        val seen = pool.map { it.word }.toSet()
        // Same pattern as fuzzy, with the corrector's cost passed as correctionCost and the kind
        // marked CORRECTION.
        for ((alt, cost) in PinyinCorrector.variants(input, inputConfig.correctionLevel)) {
            if (alt == input) continue
            for (e in dict.exactFull(alt)) {
                if (e.word in seen) continue
                pool += make(e, matchedLength, exact = true, kind = MatchKind.CORRECTION, correctionCost = cost)
            }
        }
    }

    /**
     * T9 模式候选：有锁定音节时走 t9CandidatesPicked；否则整串精确、前缀、首字母、
     * 最长精确前缀，再模糊/纠错兜底。
     */
    private fun t9Candidates(input: String): List<Candidate> {
        val picked = t9Picked.joinToString("")
        // Any locked syllable switches to the picked path, where every result must be compatible
        // with the locks.
        if (picked.isNotEmpty()) return t9CandidatesPicked(input, picked)
        val pool = mutableListOf<Candidate>()
        for (e in dict.exactFullT9(input)) pool += make(e, input.length, exact = true)
        for (e in dict.prefixFullT9(input)) pool += make(e, input.length, exact = false)
        if (useT9Initials(input)) {
            for (e in dict.exactInitialsT9(input)) pool += make(e, input.length, exact = true)
            for (e in dict.prefixInitialsT9(input)) pool += make(e, input.length, exact = false)
        }
        // 最长精确前缀成词，剩余数字留待继续输入
        val exactPrefixLen = dict.longestExactPrefixT9(input)
        // The prefix word covers only exactPrefixLen digits; the remaining digits stay in
        // composing after commit.
        if (exactPrefixLen in 1 until input.length) {
            val prefix = input.substring(0, exactPrefixLen)
            for (e in dict.exactFullT9(prefix)) pool += make(e, exactPrefixLen, exact = true)
        }
        appendT9FallbackCandidates(pool, input, pickedPrefix = null)
        return pool
    }

    /**
     * T9 模糊/纠错兜底：音节级（模糊音）→ 数字级（常见笔误）。
     * 模糊触发量与字母侧对齐 candidateThreshold；短输入（≤3 位）仅在直查确实空时介入。
     */
    private fun appendT9FallbackCandidates(pool: MutableList<Candidate>, digits: String, pickedPrefix: String?) {
        val directCount = dict.exactFullT9(digits).size
        // Fuzzy is off when disabled; for 3 digits or fewer it runs only with no direct hit,
        // otherwise when direct hits are below candidateThreshold.
        val weakFuzzy = when {
            !inputConfig.fuzzyEnabled -> false
            digits.length <= 3 -> directCount == 0
            else -> directCount < inputConfig.candidateThreshold
        }
        if (weakFuzzy) {
            appendT9FuzzyCandidates(pool, digits, pickedPrefix)
        }
        // Correction needs at least 5 digits, no direct hit and no sentence built without single
        // characters.
        if (inputConfig.correctionEnabled && digits.length >= 5 && directCount == 0
            && sentenceCandidates(digits, false).isEmpty()) {
            appendT9CorrectionCandidates(pool, digits, pickedPrefix)
        }
    }

    /** T9 模糊音：展开听觉相近音节后重编 T9 键直查，结果标为 FUZZY。 */
    private fun appendT9FuzzyCandidates(pool: MutableList<Candidate>, digits: String, pickedPrefix: String?) {
        val seen = pool.map { it.word }.toSet()
        val segs = t9SyllableIndex.segmentAll(digits, 12)
        // No segmentation of the digits means no syllables to expand.
        if (segs.isEmpty()) return
        for (syls in segs) {
            for ((alt, cost) in FuzzyExpander.expandKeys(syls, activeFuzzyMap())) {
                // Alternatives are re-encoded because the dictionary is queried by digits; an
                // alternative whose letters land on the same keys yields the original digits and
                // is skipped.
                val altDigits = T9.encode(alt)
                // 与原数字相同的键已由直查覆盖
                if (altDigits == digits) continue
                addT9QueryResults(pool, digits, altDigits, seen, MatchKind.FUZZY, fuzzySyllables = cost, correctionCost = 0.0, pickedPrefix = pickedPrefix)
            }
        }
    }

    /** T9 笔误纠错：数字级变体直查；另对各切分的拼音做字母级变体后重编码直查。 */
    private fun appendT9CorrectionCandidates(pool: MutableList<Candidate>, digits: String, pickedPrefix: String?) {
        val seen = pool.map { it.word }.toSet()
        // Digit-level variants of the raw code come first; the second loop applies letter-level
        // variants to each segmentation's joined pinyin and re-encodes them. Both share the same
        // snapshot of words already present.
        for ((altDigits, cost) in T9DigitCorrector.variants(digits, inputConfig.correctionLevel)) {
            if (altDigits == digits) continue
            addT9CorrectionResults(pool, digits, altDigits, seen, cost, pickedPrefix)
        }
        for (syls in t9SyllableIndex.segmentAll(digits, 8)) {
            val joined = syls.joinToString("")
            for ((alt, cost) in PinyinCorrector.variants(joined, inputConfig.correctionLevel)) {
                if (alt == joined) continue
                addT9CorrectionResults(pool, digits, T9.encode(alt), seen, cost, pickedPrefix)
            }
        }
    }

    /**
     * Corrected keys may differ from the input anywhere, so no prefix check is made. Results are
     * non-exact, cover the whole input, and must match any locked syllables.
     */
    private fun addT9CorrectionResults(
        pool: MutableList<Candidate>,
        inputDigits: String,
        correctedT9Key: String,
        existing: Set<String>,
        correctionCost: Double,
        pickedPrefix: String?,
    ) {
        for (e in dict.exactFullT9(correctedT9Key)) {
            if (pickedPrefix != null && !pickedCompatible(e.fullKey, pickedPrefix)) continue
            if (e.word in existing) continue
            pool += make(e, inputDigits.length, exact = false, kind = MatchKind.CORRECTION, correctionCost = correctionCost)
        }
    }

    private fun addT9QueryResults(
        pool: MutableList<Candidate>,
        inputDigits: String,
        t9Key: String,
        existing: Set<String>,
        kind: MatchKind,
        fuzzySyllables: Int,
        correctionCost: Double,
        pickedPrefix: String?,
    ) {
        // Other keys are used only when equal to the input or extending it; fuzzy keys are
        // re-encoded from a segmentation of the whole input, so their digits may differ from it.
        // A key other than the input counts as a prefix match (exact = false), but it still covers
        // the whole input length.
        if (kind != MatchKind.FUZZY && t9Key != inputDigits && !t9Key.startsWith(inputDigits)) return
        val exactLength = t9Key == inputDigits
        for (e in dict.exactFullT9(t9Key)) {
            // With locked syllables, entries whose full pinyin disagrees with them are dropped.
            if (pickedPrefix != null && !pickedCompatible(e.fullKey, pickedPrefix)) continue
            if (e.word in existing) continue
            pool += make(
                e,
                inputDigits.length,
                exact = exactLength,
                kind = kind,
                fuzzySyllables = fuzzySyllables,
                correctionCost = correctionCost,
            )
        }
    }

    /**
     * 已锁定前缀音节时：只保留全拼与锁定音节相容的词条；完整匹配锁定音节的词加权。
     * 候选仍显示原始入串的覆盖长度，提交后由 consumePickedPrefix 一次回收。
     */
    private fun t9CandidatesPicked(input: String, picked: String): List<Candidate> {
        val pool = mutableListOf<Candidate>()
        // For example locked [li, ba] gives picked liba and pickedDigits 5422.
        val pickedDigits = T9.encode(picked)
        // Words whose whole pinyin equals the locked syllables get PICKED_EXACT_BOOST and cover
        // only the locked digits, so committing one leaves the unlocked digits in composing.
        for (e in dict.exactFullT9(pickedDigits).filter { it.fullKey == picked }) {
            pool += make(e, pickedDigits.length, exact = true).let { c -> c.copy(score = c.score + PICKED_EXACT_BOOST) }
        }
        for (e in dict.exactFullT9(input).filter { pickedCompatible(it.fullKey, picked) }) {
            pool += make(e, input.length, exact = true)
        }
        for (e in dict.prefixFullT9(input).filter { pickedCompatible(it.fullKey, picked) }) {
            pool += make(e, input.length, exact = false)
        }
        // Tries shorter prefixes from longest to shortest and keeps only the first length with a
        // compatible entry; for input 54226 it tries 5422, then 542, and so on.
        for (prefixLen in input.length - 1 downTo 1) {
            val includingPicked = dict.exactFullT9(input.substring(0, prefixLen)).filter { pickedCompatible(it.fullKey, picked) }
            if (includingPicked.isEmpty()) continue
            for (e in includingPicked) pool += make(e, prefixLen, exact = true)
            break
        }
        appendT9FallbackCandidates(pool, input, pickedPrefix = picked)
        return pool
    }

    /**
     * Compatible when either string is a prefix of the other: with picked liba, an entry libai
     * passes, a short entry li passes because it lies inside the locks, and ji fails.
     */
    private fun pickedCompatible(fullKey: String, picked: String): Boolean =
        fullKey.startsWith(picked) || picked.startsWith(fullKey)

    private fun make(
        e: DictEntry,
        matchedLength: Int,
        exact: Boolean,
        kind: MatchKind = MatchKind.EXACT,
        fuzzySyllables: Int = 0,
        correctionCost: Double = 1.0,
        t9Digits: String? = null,
    ): Candidate {
        // T9：按键到该词的发射分（T9Model.emission）计入评分。
        val score = if (inputMode == InputMode.T9) {
            // Defaults to the leading digits of composing that the candidate covers; in picked
            // mode these include the locked digits.
            val digits = t9Digits ?: composing.take(matchedLength)
            Ranker.t9WordScore(
                e.freq, userDict.usageCount(e.word), e.tag, matchedLength, exact,
                t9Model.emission(digits, e.word, e.t9FullKey), kind, fuzzySyllables, correctionCost,
                sceneIndustryBoost = inputConfig.sceneIndustryBoost
            )
        } else {
            Ranker.wordScore(
                e.freq, userDict.usageCount(e.word), e.tag, matchedLength, exact, kind, fuzzySyllables, correctionCost,
                sceneIndustryBoost = inputConfig.sceneIndustryBoost
            )
        }
        // Of the scoring inputs, only word, length, standard name, score and kind reach the
        // Candidate.
        return Candidate(e.word, matchedLength, e.standardName, score, kind)
    }

    /**
     * 整句候选（束搜索分词；两模式共用）。
     *
     * 每个位置保留 sentenceBeam 条最佳词序列；每段取词频最高的前 6 个 1-8 字词条扩展，每句至多 8 词。
     * 最终只留 ≥2 词、单字数不超过限额（allowSingleChar 时 1 个，否则 0 个）的整句。
     */
    private fun sentenceCandidates(input: String, allowSingleChar: Boolean = true): List<Candidate> {
        val n = input.length
        // Inputs shorter than 4 characters never produce sentences.
        if (n < 4) return emptyList()
        // 已锁定前缀音节时不出整句。
        if (t9Picked.isNotEmpty()) return emptyList()
        val isT9 = inputMode == InputMode.T9
        fun wholeLookup(key: String): List<DictEntry> = if (isT9) dict.exactFullT9(key) else dict.exactFull(key)
        // 整串已有整词命中时不出整句。
        if (wholeLookup(input).isNotEmpty()) return emptyList()
        val window = inputConfig.sentenceWindow
        val beam = inputConfig.sentenceBeam

        // best[j] keeps up to beam word sequences that exactly cover input[0, j); best[0] is the
        // empty sequence with score 0.
        val best = Array(n + 1) { mutableListOf<Beam>() }
        best[0].add(Beam(0, emptyList()))
        for (j in 1..n) {
            val extended = mutableListOf<Beam>()
            // Only words spanning at most sentenceWindow characters and ending at j are tried;
            // positions no sequence reaches are skipped.
            for (i in maxOf(0, j - window) until j) {
                if (best[i].isEmpty()) continue
                val sub = input.substring(i, j)
                // Up to the 6 most frequent entries of 1 to 8 characters are tried per span.
                val variants = wholeLookup(sub)
                    .filter { it.word.length in 1..8 }
                    .sortedByDescending { it.freq }
                    .take(6)
                if (variants.isEmpty()) continue
                for (prev in best[i]) {
                    if (prev.words.size >= 8) continue // 每句至多 8 词
                    val prevWord = prev.words.lastOrNull()?.word
                    for (e in variants) {
                        // The first word has no previous word, so the user follow count is queried
                        // with an empty anchor.
                        val followW = Ranker.followBonus(prevWord, e.word, userDict.followCount(prevWord ?: "", e.word))
                        val s = (if (isT9) Ranker.t9WordScore(
                            e.freq, userDict.usageCount(e.word), e.tag, sub.length, true,
                            t9Model.emission(sub, e.word, e.t9FullKey),
                            followBonus = followW, sceneIndustryBoost = inputConfig.sceneIndustryBoost
                        ) else Ranker.wordScore(
                            e.freq, userDict.usageCount(e.word), e.tag, sub.length, true,
                            followBonus = followW, sceneIndustryBoost = inputConfig.sceneIndustryBoost
                        )) + Ranker.dpAdjust(e.word)
                        // Scores add up along the path, including the dpAdjust term for each word.
                        extended.add(Beam(prev.score + s, prev.words + e))
                    }
                }
            }
            // Different segmentations that give the same text keep only the highest-scoring one,
            // then the list is cut to beam.
            best[j] = extended.sortedByDescending { it.score }
                .distinctBy { b -> b.words.joinToString("") { it.word } } // 按整句文本去重
                .take(beam).toMutableList()
        }
        // With allowSingleChar false, any single-character word rules a path out; for example 我们
        // followed by 走 passes only when singles are allowed.
        val maxSingles = if (allowSingleChar) 1 else 0
        // best[n] is already sorted by score, so take keeps the top maxSentences.
        return best[n]
            .filter { b -> b.words.size >= 2 && b.words.count { it.word.length == 1 } <= maxSingles }
            .take(inputConfig.maxSentences)
            .map { b ->
                Candidate(
                    b.words.joinToString("") { it.word }, n,
                    score = b.score + Ranker.SENTENCE_BOOST, matchKind = MatchKind.EXACT, isSentence = true,
                )
            }
    }

    private fun compactLetters(input: String): String = input.filter { it != '\'' }

    /**
     * score is the running sum along the path; words are the chosen entries in order.
     */
    internal data class Beam(val score: Int, val words: List<DictEntry>)

    /**
     * consumed is the number of digits the syllables account for.
     */
    private data class PreviewChunk(val syllables: List<String>, val consumed: Int)

    companion object {
        private const val CORRECTION_BASE_PENALTY = 5000
        private const val FUZZY_PENALTY_PER_SYLLABLE = 3000
        private const val INDUSTRY_BOOST = 300
        private const val MATCH_LEN_WEIGHT = 10000
        /**
         * Size caps for the two recent-pick maps, which evict their oldest entry beyond these
         * counts.
         */
        private const val MAX_RECENT_CODES = 500
        private const val MAX_RECENT_T9_SYL = 64
        private const val PICKED_EXACT_BOOST = 100000
        private const val PREFIX_PENALTY = 800
        private const val RECENT_PICK_BOOST = 1000000
        private const val SINGLE_LANE = 8
        private const val T9_SYL_HIGH_FREQ = 4000
        private const val USER_BOOST_PER_USE = 300

        /** 直出大写的英文缩写。 */
        private val ENGLISH_ABBREV = setOf("vin", "oe", "oem", "sku", "abs", "esp", "ecu", "tcu", "dpf", "egr", "obd", "epb")

        /**
         * Optional packs, loaded first and only when includeLayer0 is true; a missing one is
         * skipped without error.
         */
        private val LAYER0 = listOf(
            Pack("l0_8105", "dict/l0_8105.qpd", false),
            Pack("l0_daily", "dict/l0_daily.qpd", false),
            Pack("l0_base", "dict/l0_base.qpd", false),
            Pack("l0_ext", "dict/l0_ext.qpd", false),
        )

        /**
         * Required packs loaded into every engine; a pack with neither a usable overlay file nor a
         * bundled resource aborts creation.
         */
        private val SEEDS = listOf(
            Pack("common", "dict/common.qpd", true),
            Pack("parts", "dict/parts.qpd", true),
            Pack("vehicle", "dict/vehicle.qpd", true),
            Pack("slang", "dict/slang.qpd", true),
        )

        fun createDefault(overlayDir: File? = null): InputEngine = create(true, overlayDir)

        fun createSeedOnly(overlayDir: File? = null): InputEngine = create(false, overlayDir)

        /**
         * Packs are loaded in list order, layer 0 before seeds, into one dictionary; the T9 model
         * also reads from overlayDir.
         */
        fun create(includeLayer0: Boolean, overlayDir: File? = null): InputEngine {
            val dictionary = Dictionary()
            if (includeLayer0) {
                for (pack in LAYER0) loadPack(dictionary, pack, overlayDir)
            }
            for (pack in SEEDS) loadPack(dictionary, pack, overlayDir)
            return InputEngine(dictionary, Segmenter.loadDefault(), t9Model = T9Model.load(overlayDir))
        }

        /** 覆盖目录中有同 id 的词库文件且能加载时优先使用，否则回退内置资源；必需包缺失时抛异常。 */
        private fun loadPack(dict: Dictionary, pack: Pack, overlayDir: File?) {
            // The .qpd name is tried before .txt.gz.
            val file = if (overlayDir != null) firstExisting(overlayDir, "${pack.id}.qpd", "${pack.id}.txt.gz") else null
            if (file != null && file.isFile && file.length() > 0L) {
                // A failing overlay load is caught and falls back to the bundled resource.
                if (runCatching { dict.loadFile(file) }.isSuccess) return
            }
            if (dict.resourceExists(pack.resource)) {
                dict.loadResource(pack.resource)
                return
            }
            if (pack.required) {
                throw IllegalArgumentException("dict resource not found: ${pack.resource}")
            }
        }

        /**
         * Returns the first name that is a non-empty regular file; zero-length files count as
         * absent.
         */
        private fun firstExisting(dir: File, vararg names: String): File? {
            for (name in names) {
                val file = File(dir, name)
                if (file.isFile && file.length() > 0L) return file
            }
            return null
        }

        private data class Pack(val id: String, val resource: String, val required: Boolean)
    }
}
