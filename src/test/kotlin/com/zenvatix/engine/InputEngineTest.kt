package com.zenvatix.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.util.zip.GZIPOutputStream

class InputEngineTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun typed(engine: InputEngine, code: String): List<InputEngine.Candidate> {
        engine.input(code)
        return engine.candidates(30)
    }

    private fun pick(engine: InputEngine, word: String, length: Int? = null): InputEngine.CommitResult {
        val c = engine.candidates(30).first { it.word == word && (length == null || it.matchedLength == length) }
        return engine.commit(c)
    }

    @Test
    fun letterInputCommitsWholeWordOrPartLeavingTheRest() {
        val engine = InputEngine.createSeedOnly()
        assertEquals("你好", typed(engine, "nihao").first().word)
        assertEquals("ni'hao", engine.displayComposing)
        assertEquals(InputEngine.CommitResult("你好", ""), pick(engine, "你好"))

        typed(engine, "nihaoma")
        assertEquals(InputEngine.CommitResult("你好", "ma"), pick(engine, "你好", 5))
        assertEquals("ma", engine.composing)
        assertEquals("吗", engine.candidates().first().word)
        assertEquals(InputEngine.CommitResult("吗", ""), pick(engine, "吗"))
    }

    @Test
    fun sentenceCandidateLeadsForMultiWordSpelling() {
        val engine = InputEngine.createSeedOnly()
        val top = typed(engine, "jintiantianqihenhao").first()
        assertEquals("今天天气很好", top.word)
        assertTrue(top.isSentence)
        engine.commit(top)
        assertEquals(1, engine.commitStats.sentenceCommits)
    }

    @Test
    fun t9DigitsGiveCandidatesAndPickedSyllableNarrowsThem() {
        val engine = InputEngine.createSeedOnly()
        engine.inputMode = InputEngine.InputMode.T9
        engine.input("64426abc1")
        assertEquals("64426", engine.composing)
        assertEquals("你好", engine.candidates().first().word)
        assertEquals("ni'hao", engine.displayComposing)
        val options = engine.t9SyllableOptions()
        assertEquals("ni", options.first())
        assertTrue("mi" in options)

        engine.pickT9Syllable("mi")
        assertEquals("mi'hao", engine.displayComposing)
        val narrowed = engine.candidates()
        assertTrue(narrowed.none { it.word == "你好" })
        assertEquals(InputEngine.CommitResult("米", "426"), engine.commit(narrowed.first { it.word == "米" }))
        assertEquals("好", engine.candidates().first().word)

        engine.reset()
        engine.input("64426")
        engine.pickT9Syllable("mi")
        repeat(3) { engine.backspace() }
        assertEquals("mi", engine.displayComposing)
        engine.backspace()
        assertEquals("o", engine.displayComposing)
    }

    @Test
    fun fuzzyAndMistypedSpellingsFindTheirWords() {
        val engine = InputEngine.createSeedOnly()
        val fuzzy = typed(engine, "zengshi").first { it.word == "正时" }
        assertEquals(MatchKind.FUZZY, fuzzy.matchKind)
        engine.reset()
        val corrected = typed(engine, "nihap").first()
        assertEquals("你好", corrected.word)
        assertEquals(MatchKind.CORRECTION, corrected.matchKind)

        engine.reset()
        val mistyped = typed(engine, "shachepain").first()
        assertEquals("刹车片", mistyped.word)
        assertEquals(MatchKind.CORRECTION, mistyped.matchKind)

        engine.reset()
        engine.inputMode = InputEngine.InputMode.T9
        // zeng shi on the keys; 正时 is zheng shi, whose digits differ
        val t9Fuzzy = typed(engine, T9.encode("zengshi")).first { it.word == "正时" }
        assertEquals(MatchKind.FUZZY, t9Fuzzy.matchKind)
        assertEquals(7, t9Fuzzy.matchedLength)
    }

    @Test
    fun dictionaryKeepsItsIndexesInStepOnReplaceAndRemove() {
        val dict = Dictionary()
        dict.loadFromText("波箱\tbo xiang\t100\tG\tbx\n波箱\tbo xiang\t200\tG\tbox\n")
        assertEquals(listOf("波箱"), dict.exactInitials("box").map { it.word })
        assertTrue(dict.exactInitials("bx").isEmpty())
        assertTrue(dict.exactInitialsT9("29").isEmpty())

        dict.loadFromText("波箱油\tbo xiang you\t300\n")
        dict.remove("波箱油", "boxiangyou")
        assertEquals(1, dict.size)
        assertEquals(0, dict.maxFreq("波箱油"))
        assertTrue(dict.wordsWithPrefix("波箱").isEmpty())
        assertEquals(7, dict.longestExactPrefix("boxiangyou"))
        assertEquals(7, dict.longestExactPrefixT9(T9.encode("boxiangyou")))
    }

    @Test
    fun associationsFollowCommitsWithLearnedPairsFirst() {
        val engine = InputEngine.createSeedOnly()
        typed(engine, "shachepian")
        pick(engine, "刹车片")
        assertTrue(engine.associations().containsAll(listOf("原厂", "多少")))

        typed(engine, "laoban")
        pick(engine, "老板")
        typed(engine, "shachepian")
        pick(engine, "刹车片")
        assertEquals("老板", engine.associations().first())
        engine.pickAssociation("多少")
        assertEquals("钱", engine.associations().first())
        engine.clearAssociation()
        assertTrue(engine.associations().isEmpty())
    }

    @Test
    fun learnedCompoundAndCountsSurviveRestore() {
        val engine = InputEngine.createSeedOnly()
        var saved = 0
        engine.userDict.onChanged = { saved++ }
        assertTrue(typed(engine, "xiaomei").none { it.word == "小美" })
        assertEquals("mei", pick(engine, "小", 4).remaining)
        pick(engine, "美")
        assertTrue(saved > 0)
        assertTrue(typed(engine, "xiaomei").any { it.word == "小美" && it.matchedLength == 7 })

        val restored = InputEngine.createSeedOnly()
        restored.restoreUserState(
            engine.userDict.snapshotCounts(),
            engine.userDict.snapshotCompounds(),
            engine.userDict.snapshotFollows(),
        )
        assertEquals(1, restored.userDict.usageCount("小"))
        assertEquals(1, restored.userDict.followCount("小", "美"))
        assertEquals("小美", typed(restored, "xiaomei").first().word)
    }

    @Test
    fun overlayPackInFolderReplacesBundledOne() {
        val dir = tmp.newFolder("dict")
        dir.resolve("common.qpd").writeText("# overlay\n汽配城\tqi pei cheng\t9000\n你号\tni hao\t100\n")
        val engine = InputEngine.createSeedOnly(dir)
        assertEquals("汽配城", typed(engine, "qipeicheng").first().word)
        engine.reset()
        assertEquals(listOf("你号"), typed(engine, "nihao").filter { it.matchedLength == 5 }.map { it.word })
        // slang.qpd is not in the folder: the bundled pack still loads; a gzip pack is unpacked
        engine.reset()
        assertEquals("现货", typed(engine, "xianhuo").first().word)
        dir.resolve("parts.qpd").outputStream().let(::GZIPOutputStream).use { it.write("刹车碟\tsha che die\t9000\tP\n".toByteArray()) }
        val gz = InputEngine.createSeedOnly(dir)
        assertEquals("刹车碟", typed(gz, "shachedie").first().word)
        assertTrue(typed(gz, "shachepian").none { it.word == "刹车片" })
    }

    @Test
    fun vinValidatorChecksDigitAndReportsYearAndRegion() {
        assertEquals(VinValidator.Result(true, null, "1989/2019", "美国", "1M8"), VinValidator.validate("1M8GDM9AXKP042788"))

        val bad = VinValidator.validate("1M8GDM9A1KP042788")
        assertFalse(bad.valid)
        assertEquals("第9位校验不通过（应为X），请核对", bad.error)
        assertFalse(VinValidator.validate("1M8GDM9AXKP04278O").valid)
        assertFalse(VinValidator.validate("1M8GDM9AXKP").valid)
        assertNull(VinValidator.checkDigit("1M8"))
    }

}
