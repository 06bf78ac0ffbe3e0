package com.zenvatix.engine

import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.util.TreeMap
import java.util.zip.GZIPInputStream

class Dictionary {
    private val fullIndex = TreeMap<String, MutableList<DictEntry>>()
    private val initialsIndex = TreeMap<String, MutableList<DictEntry>>()
    private val t9FullIndex = TreeMap<String, MutableList<DictEntry>>()
    private val t9InitialsIndex = TreeMap<String, MutableList<DictEntry>>()
    private val fullExact = HashMap<String, MutableList<DictEntry>>()
    private val t9FullExact = HashMap<String, MutableList<DictEntry>>()

    // word -> max freq across all entries of that word.
    private val wordFreqIndex = TreeMap<String, Int>()

    var size = 0
        private set

    // Duplicate policy: same word under the same full key keeps the best entry
    // (industry tag first, then one with a standard name, then higher freq).
    fun add(entry: DictEntry) {
        // Merged before the duplicate check, so maxFreq also counts entries that shouldReplace
        // later rejects.
        wordFreqIndex.merge(entry.word, entry.freq) { a, b -> maxOf(a, b) }
        val list = fullIndex.getOrPut(entry.fullKey) { ArrayList() }
        // The same list object is shared with fullIndex, so later adds and replacements show up in
        // exact lookups without a second write.
        fullExact[entry.fullKey] = list  // luon dong bo toi key moi nhat cua exact map
        val dupIdx = list.indexOfFirst { it.word == entry.word }
        if (dupIdx >= 0) {
            val old = list[dupIdx]
            // On equal tags and equal freq the existing entry is kept.
            if (!shouldReplace(old, entry)) return
            list[dupIdx] = entry
            replaceInAux(old, entry)
            return
        }
        list.add(entry)
        t9FullIndex.getOrPut(entry.t9FullKey) { ArrayList() }.also {
            t9FullExact[entry.t9FullKey] = it
        }.add(entry)
        // Key viet tat=key viet day du -> bo index tat, khong nhan doi cuc bo.
        if (entry.initialsKey != entry.fullKey) {
            // Entries whose initials key equals their full key are never in the initials indexes;
            // exact and prefix initials queries will not return them.
            initialsIndex.getOrPut(entry.initialsKey) { ArrayList() }.add(entry)
            t9InitialsIndex.getOrPut(entry.t9InitialsKey) { ArrayList() }.add(entry)
        }
        // Counts only new word/fullKey pairs; a replacement leaves size unchanged.
        size++
    }

    fun remove(word: String, fullKey: String) {
        if (fullIndex[fullKey]?.removeAll { it.word == word } == true) size--
        t9FullIndex[T9.encode(fullKey)]?.removeAll { it.word == word }
        initialsIndex.values.forEach { list -> list.removeAll { it.word == word && it.fullKey == fullKey } }
        t9InitialsIndex.values.forEach { list -> list.removeAll { it.word == word && it.fullKey == fullKey } }
        // Emptied keys leave the prefix indexes, so longestExactPrefix no longer matches them.
        if (fullIndex[fullKey]?.isEmpty() == true) fullIndex.remove(fullKey)
        if (t9FullIndex[T9.encode(fullKey)]?.isEmpty() == true) t9FullIndex.remove(T9.encode(fullKey))
        if (fullIndex.values.none { list -> list.any { it.word == word } }) wordFreqIndex.remove(word)
    }

    fun loadFromText(text: String) {
        text.lineSequence().forEach { parseLine(it) }
    }

    fun loadResource(name: String) {
        val raw = javaClass.classLoader.getResourceAsStream(name)
            ?: throw IllegalArgumentException("dict resource not found: $name")
        raw.use { openStream(it, name).bufferedReader(Charsets.UTF_8).use { r -> r.lineSequence().forEach(::parseLine) } }
    }

    fun loadFile(file: File) {
        file.inputStream().use { raw ->
            val s = openStream(raw, file.name)
            s.bufferedReader(Charsets.UTF_8).use { it.lineSequence().forEach(::parseLine) }
        }
    }

    fun resourceExists(name: String): Boolean =
        javaClass.classLoader.getResource(name) != null

    // Word-level: frequency cao nhat theo tu (0 neu chua co).
    fun maxFreq(word: String): Int = wordFreqIndex[word] ?: 0

    fun exactFull(key: String): List<DictEntry> = fullExact[key] ?: emptyList()

    fun prefixFull(prefix: String, limit: Int = 30): List<DictEntry> =
        prefixQuery(fullIndex, prefix, limit)

    fun exactInitials(key: String): List<DictEntry> = initialsIndex[key] ?: emptyList()

    fun prefixInitials(prefix: String, limit: Int = 20): List<DictEntry> =
        prefixQuery(initialsIndex, prefix, limit)

    fun longestExactPrefix(input: String): Int = longestPrefix(fullIndex, input)

    // --- nhanh T9: khoa input da la so, khong can encode lai ---

    fun exactFullT9(key: String): List<DictEntry> = t9FullExact[key] ?: emptyList()

    fun prefixFullT9(prefix: String, limit: Int = 30): List<DictEntry> =
        prefixQuery(t9FullIndex, prefix, limit)

    fun exactInitialsT9(key: String): List<DictEntry> = t9InitialsIndex[key] ?: emptyList()

    fun prefixInitialsT9(prefix: String, limit: Int = 20): List<DictEntry> =
        prefixQuery(t9InitialsIndex, prefix, limit)

    fun longestExactPrefixT9(input: String): Int = longestPrefix(t9FullIndex, input)

    // Predictive: cac tu dai hon prefix va bat dau boi prefix, kem freq,
    // sap xep theo freq giam dan. Quet qua TreeMap sorted prefix range.
    fun wordsWithPrefix(prefix: String, limit: Int = 10): List<Pair<String, Int>> {
        if (prefix.isEmpty()) return emptyList()
        val out = ArrayList<Pair<String, Int>>()
        // tailMap with inclusive=false skips the prefix itself, so only strictly longer words are
        // returned, never an exact match.
        for ((k, v) in wordFreqIndex.tailMap(prefix, false)) {
            if (!k.startsWith(prefix)) break
            out += k to v
            // Ranking by freq covers only the first MAX_PREFIX_SCAN words in key order, not every
            // match.
            if (out.size >= MAX_PREFIX_SCAN) break
        }
        return out.sortedByDescending { it.second }.take(limit)
    }

    // Line format: word \t syllables \t freq [\t tag [\t initialsKey [\t standardName]]]
    // (initialsKey may be left empty before a standard name)
    private fun parseLine(raw: String) {
        // Trimming drops trailing tabs, so empty trailing columns do not count toward the field
        // total.
        val line = raw.trim()
        if (line.isEmpty() || line.startsWith("#")) return
        val p = line.split("\t")
        if (p.size < 3) return
        val word = p[0]
        val syllables = p[1].split(" ").filter { it.isNotEmpty() }
        // An unparsable freq becomes 100 rather than dropping the line.
        val freq = p[2].toIntOrNull() ?: 100
        val tag = if (p.size >= 4) Tag.parse(p[3]) else Tag.G
        val initialsKey = if (p.size >= 5 && p[4].isNotBlank()) p[4] else null
        val standardName = if (p.size >= 6 && p[5].isNotBlank()) p[5] else null
        if (word.isEmpty() || syllables.isEmpty()) return
        add(DictEntry(word, syllables, freq, tag, initialsKey, standardName))
    }

    private companion object {
        @Deprecated("Internal scan cap for prefix queries")
        const val MAX_PREFIX_SCAN = 300
    }

    // Decrypts if needed, then gunzips when the gzip magic or a ".gz" name is present.
    private fun openStream(raw: InputStream, name: String): InputStream {
        // Reads the whole stream into memory before deciding on gzip.
        val bytes = DictCrypto.openMaybe(raw.readBytes())
        // Bytes are signed, so the second magic byte 0x8b is compared as 0x8b.toByte() (-117).
        val gz = (bytes.size >= 2 && bytes[0] == 0x1f.toByte() &&
            bytes[1] == 0x8b.toByte()) || name.endsWith(".gz")
        val mem = ByteArrayInputStream(bytes)
        return if (gz) GZIPInputStream(mem) else mem
    }

    private fun shouldReplace(old: DictEntry, entry: DictEntry): Boolean {
        if (entry.tag.isIndustry && !old.tag.isIndustry) return true
        if (old.tag.isIndustry && !entry.tag.isIndustry) return false
        if ((entry.standardName != null) != (old.standardName != null)) return entry.standardName != null
        return entry.freq > old.freq
    }

    // Thay entry cu bang entry moi trong cac index phu, them vao theo key moi
    // cua entry khi key do khac key cu.
    private fun replaceInAux(old: DictEntry, entry: DictEntry) {
        replaceIn(t9FullIndex[old.t9FullKey], old, entry)
        if (old.t9FullKey != entry.t9FullKey) {
            t9FullIndex.getOrPut(entry.t9FullKey) { ArrayList() }
                .also { t9FullExact[entry.t9FullKey] = it }.add(entry)
        }
        // old.initialsKey==old.fullKey -> khong ghi index tat cho entry nay (invariant add)
        if (old.initialsKey != old.fullKey) {
            // A different initials key gets the new entry below; the old key only loses the old one.
            if (old.initialsKey == entry.initialsKey) {
                replaceIn(initialsIndex[old.initialsKey], old, entry)
                replaceIn(t9InitialsIndex[old.t9InitialsKey], old, entry)
            } else {
                initialsIndex[old.initialsKey]?.remove(old)
                t9InitialsIndex[old.t9InitialsKey]?.remove(old)
            }
        }
        if (entry.initialsKey != entry.fullKey) {
            // key tat cu==key tat moi -> duong cu da co, khong nhan doi
            if (old.initialsKey == old.fullKey || old.initialsKey != entry.initialsKey) {
                initialsIndex.getOrPut(entry.initialsKey) { ArrayList() }.add(entry)
                t9InitialsIndex.getOrPut(entry.t9InitialsKey) { ArrayList() }.add(entry)
            }
        }
    }

    private fun replaceIn(list: MutableList<DictEntry>?, old: DictEntry, entry: DictEntry) {
        list ?: return
        val i = list.indexOfFirst { it.word == old.word && it.fullKey == old.fullKey }
        if (i >= 0) list[i] = entry
    }

    private fun prefixQuery(
        index: TreeMap<String, MutableList<DictEntry>>,
        prefix: String,
        limit: Int,
    ): List<DictEntry> {
        if (prefix.isEmpty()) return emptyList()
        val out = ArrayList<DictEntry>()
        // tailMap with inclusive=false excludes the key equal to prefix, so entries stored exactly
        // under prefix are never returned here; exact lookups cover them.
        for ((k, v) in index.tailMap(prefix, false)) {
            if (!k.startsWith(prefix)) break
            out += v
            // The cap is checked after a whole key list is appended, so out can exceed
            // MAX_PREFIX_SCAN. Sorting happens after the cap, so ranking only covers keys reached
            // first in sort order.
            if (out.size >= MAX_PREFIX_SCAN) break
        }
        return out.sortedByDescending { it.freq }.take(limit)
    }

    private fun longestPrefix(index: TreeMap<String, MutableList<DictEntry>>, input: String): Int {
        // Longest match wins. With input "abc" and only key "ab" present, the result is 2; with no
        // match it is 0.
        for (len in input.length downTo 1) {
            if (index.containsKey(input.substring(0, len))) return len
        }
        return 0
    }
}
