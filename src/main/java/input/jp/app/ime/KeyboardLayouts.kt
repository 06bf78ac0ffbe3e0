/*
 * Holds the fixed keyboard layouts as rows of Key values: Latin QWERTY pages, T9 pinyin, symbol
 * and number pages, a T9 number pad, and uppercase alphanumeric layouts for OE and VIN entry. The
 * VIN and OE layouts also come as panel variants that have no bottom row. The helpers chars and
 * vinChars turn a string into one key per character, and vinChars also flags characters found in
 * VinValidator.FORBIDDEN as disabled. Page changes appear only as key types such as MODE_NUM,
 * MODE_SYMBOL, MODE_ABC and LANG, and the code that reads those types picks the target layout.
 * t9LetterChoices looks up the letters a T9 letter-group key can produce, and VIN_CLEAR is the
 * marker text carried by the clear keys.
 */
package input.jp.app.ime

import com.zenvatix.engine.VinValidator

/** Keyboard rows for the main layouts and the fixed panels. */
object KeyboardLayouts {

    /**
     * Makes one key per character, with the character as the label and every other Key parameter
     * left at its default; chars("zxc") gives three keys labelled z, x and c.
     */
    private fun chars(s: String) = s.map { Key(it.toString()) }

    /**
     * The second row places 0.5-width EMPTY spacers before and after the nine letters, adding 0.5
     * + 0.5 = 1 unit of width and offsetting those letters from the row above.
     */
    val QWERTY = KeyboardLayout(
        listOf(
            chars("qwertyuiop"),
            listOf(Key("", KeyType.EMPTY, widthMultiplier = 0.5f)) + chars("asdfghjkl") +
                listOf(Key("", KeyType.EMPTY, widthMultiplier = 0.5f)),
            listOf(Key("⇧", KeyType.SHIFT, widthMultiplier = 1.5f)) + chars("zxcvbnm") +
                listOf(Key("⌫", KeyType.BACKSPACE, widthMultiplier = 1.5f)),
            listOf(
                Key("123", KeyType.MODE_NUM, widthMultiplier = 1.5f),
                Key("，", text = "，", longPress = "。"),
                Key("空格", KeyType.SPACE, widthMultiplier = 3.5f),
                Key("中英", KeyType.LANG),
                Key("换行", KeyType.ENTER, widthMultiplier = 1.5f)
            )
        )
    )

    /**
     * Matches QWERTY in every key except the second key of the bottom row: here it types "." with
     * "'" on long press, where QWERTY types a full-width comma with a full-width period on long
     * press.
     */
    val QWERTY_EN = KeyboardLayout(
        listOf(
            chars("qwertyuiop"),
            listOf(Key("", KeyType.EMPTY, widthMultiplier = 0.5f)) + chars("asdfghjkl") +
                listOf(Key("", KeyType.EMPTY, widthMultiplier = 0.5f)),
            listOf(Key("⇧", KeyType.SHIFT, widthMultiplier = 1.5f)) + chars("zxcvbnm") +
                listOf(Key("⌫", KeyType.BACKSPACE, widthMultiplier = 1.5f)),
            listOf(
                Key("123", KeyType.MODE_NUM, widthMultiplier = 1.5f),
                Key(".", text = ".", longPress = "'"),
                Key("空格", KeyType.SPACE, widthMultiplier = 3.5f),
                Key("中英", KeyType.LANG),
                Key("换行", KeyType.ENTER, widthMultiplier = 1.5f)
            )
        )
    )

    // T9 pinyin (9 宫格).
    val T9_PINYIN = KeyboardLayout(
        listOf(
            listOf(
                Key("，", text = "，", widthMultiplier = 1.5f),
                Key("@#", KeyType.MODE_SYMBOL, widthMultiplier = 2f),
                Key("ABC", text = "2", widthMultiplier = 2f),
                Key("DEF", text = "3", widthMultiplier = 2f),
                Key("⌫", KeyType.BACKSPACE, widthMultiplier = 1.5f)
            ),
            listOf(
                Key("。", text = "。", widthMultiplier = 1.5f),
                Key("GHI", text = "4", widthMultiplier = 2f),
                Key("JKL", text = "5", widthMultiplier = 2f),
                Key("MNO", text = "6", widthMultiplier = 2f),
                Key("重输", KeyType.RETRY, widthMultiplier = 1.5f)
            ),
            listOf(
                Key("？", text = "？", widthMultiplier = 1.5f),
                Key("PQRS", text = "7", widthMultiplier = 2f),
                Key("TUV", text = "8", widthMultiplier = 2f),
                Key("WXYZ", text = "9", widthMultiplier = 2f),
                Key("确定", KeyType.ENTER, widthMultiplier = 1.5f, rowSpan = 2)
            ),
            listOf(
                Key("符号", KeyType.MODE_SYMBOL, widthMultiplier = 1.5f),
                Key("123", KeyType.MODE_NUM, widthMultiplier = 1.5f),
                Key("空格", KeyType.SPACE, widthMultiplier = 3.5f),
                Key("中/英", KeyType.LANG),
                Key("", KeyType.EMPTY, widthMultiplier = 1.5f)
            )
        )
    )

    /**
     * The third row wraps six punctuation keys between a 1.5-wide MODE_NUM key and a 1.5-wide
     * backspace, and the bottom row has no LANG key, so the way out of this page is the MODE_ABC
     * key labelled 返回.
     */
    val SYMBOL = KeyboardLayout(
        listOf(
            listOf("_", "—", "；", "#", "%", "&", "^", "*", "+", "＝").map { Key(it) },
            listOf("-", "/", "：", "~", "（", "）", "…", "@", "“", "”").map { Key(it) },
            listOf(Key("123", KeyType.MODE_NUM, widthMultiplier = 1.5f)) +
                listOf("。", "，", "、", "？", "！", ".").map { Key(it) } +
                listOf(Key("⌫", KeyType.BACKSPACE, widthMultiplier = 1.5f)),
            listOf(
                Key("返回", KeyType.MODE_ABC, widthMultiplier = 1.5f),
                Key("空格", KeyType.SPACE, widthMultiplier = 4f),
                Key("换行", KeyType.ENTER, widthMultiplier = 1.5f)
            )
        )
    )

    /**
     * Unlike SYMBOL, the bottom row places full-width comma and period keys beside the space key.
     * Those two set text explicitly, while the keys in the three upper rows are built from the
     * label alone.
     */
    val NUMBER = KeyboardLayout(
        listOf(
            listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0").map { Key(it) },
            listOf("¥", "%", "×", "+", "-", "＝", "/", "：", "；", "＃").map { Key(it) },
            listOf(Key("符号", KeyType.MODE_SYMBOL, widthMultiplier = 1.5f)) +
                listOf("（", "）", "@", "！", "？", "～").map { Key(it) } +
                listOf(Key("⌫", KeyType.BACKSPACE, widthMultiplier = 1.5f)),
            listOf(
                Key("返回", KeyType.MODE_ABC, widthMultiplier = 1.5f),
                Key("，", text = "，"),
                Key("空格", KeyType.SPACE, widthMultiplier = 4f),
                Key("。", text = "。"),
                Key("换行", KeyType.ENTER, widthMultiplier = 1.5f)
            )
        )
    )

    /**
     * Every row's widths add up to 1.5 + 2 + 2 + 2 + 1.5 = 9. The ENTER key in the third row has
     * rowSpan = 2, and the bottom row ends with a 1.5-wide EMPTY key in the same column, leaving
     * room for the spanned ENTER to reach down.
     */
    val NUMBER_T9 = KeyboardLayout(
        listOf(
            listOf(
                Key("%", widthMultiplier = 1.5f), Key("1", widthMultiplier = 2f),
                Key("2", widthMultiplier = 2f), Key("3", widthMultiplier = 2f),
                Key("⌫", KeyType.BACKSPACE, widthMultiplier = 1.5f)
            ),
            listOf(
                Key("+", widthMultiplier = 1.5f), Key("4", widthMultiplier = 2f),
                Key("5", widthMultiplier = 2f), Key("6", widthMultiplier = 2f),
                Key("空格", KeyType.SPACE, widthMultiplier = 1.5f)
            ),
            listOf(
                Key("-", widthMultiplier = 1.5f), Key("7", widthMultiplier = 2f),
                Key("8", widthMultiplier = 2f), Key("9", widthMultiplier = 2f),
                Key("换行", KeyType.ENTER, widthMultiplier = 1.5f, rowSpan = 2)
            ),
            listOf(
                Key("符号", KeyType.MODE_SYMBOL, widthMultiplier = 1.5f),
                Key("返回", KeyType.MODE_ABC, widthMultiplier = 2f),
                Key("0", widthMultiplier = 2f), Key(".", widthMultiplier = 2f),
                Key("", KeyType.EMPTY, widthMultiplier = 1.5f)
            )
        )
    )

    /**
     * Uses 0.25-width spacers on the letter row where the other layouts use 0.5. The bottom letter
     * row adds a "-" key before ZXCVBNM and a "." key after it, and the 拼音 key has type MODE_ABC.
     */
    val OE = KeyboardLayout(
        listOf(
            chars("1234567890"),
            chars("QWERTYUIOP"),
            listOf(Key("", KeyType.EMPTY, widthMultiplier = 0.25f)) + chars("ASDFGHJKL") +
                listOf(Key("", KeyType.EMPTY, widthMultiplier = 0.25f)),
            listOf(Key("-")) + chars("ZXCVBNM") +
                listOf(
                    Key(".", widthMultiplier = 1f),
                    Key("⌫", KeyType.BACKSPACE, widthMultiplier = 1.5f)
                ),
            listOf(
                Key("拼音", KeyType.MODE_ABC, widthMultiplier = 1.5f),
                Key("空格", KeyType.SPACE, widthMultiplier = 4.5f),
                Key("换行", KeyType.ENTER, widthMultiplier = 1.5f)
            )
        )
    )

    // The flag is set on I, O and Q, which VINs forbid.
    private fun vinChars(s: String) = s.map {
        // Each character is checked against VinValidator.FORBIDDEN on its own, and the key is
        // still built but carries disabled = true.
        Key(it.toString(), disabled = it in VinValidator.FORBIDDEN)
    }

    /**
     * Begins with a NUL character, which no other key text in these layouts contains, so a CHAR
     * key carrying it can be told apart from a key that inserts real text by comparing against
     * this constant.
     */
    const val VIN_CLEAR = "\u0000CLEAR"
    /**
     * Returns null unless the key is a CHAR key whose text is one digit from 2 to 9. The T9_PINYIN
     * "ABC" key (text "2") gives a, b, c, A, B, C, 2 if its type is CHAR. NUMBER_T9's "2" key gets
     * null from the label check, because its label is one character long.
     */
    fun t9LetterChoices(key: Key): List<String>? =
        if (key.type == KeyType.CHAR && key.text.length == 1 && key.text[0] in '2'..'9') {
            // Every digit from 2 to 9 has an entry, so this lookup is non-null whenever the range
            // check above has passed.
            val choices = T9_LETTER_CHOICES[key.text[0]]
            // Only keys whose label shows a letter group offer choices.
            if (choices != null && key.label.length >= 2) choices else null
        } else null

    /**
     * Each list holds the lowercase letters, then the uppercase letters, then the digit. That
     * makes seven entries for most keys and nine for 7 and 9, which cover four letters each.
     */
    private val T9_LETTER_CHOICES: Map<Char, List<String>> = mapOf(
        '2' to listOf("a", "b", "c", "A", "B", "C", "2"),
        '3' to listOf("d", "e", "f", "D", "E", "F", "3"),
        '4' to listOf("g", "h", "i", "G", "H", "I", "4"),
        '5' to listOf("j", "k", "l", "J", "K", "L", "5"),
        '6' to listOf("m", "n", "o", "M", "N", "O", "6"),
        '7' to listOf("p", "q", "r", "s", "P", "Q", "R", "S", "7"),
        '8' to listOf("t", "u", "v", "T", "U", "V", "8"),
        '9' to listOf("w", "x", "y", "z", "W", "X", "Y", "Z", "9")
    )

    /**
     * Only the QWERTYUIOP row goes through vinChars, so only characters in that row can be flagged
     * disabled. The clear key is an ordinary CHAR key whose text is VIN_CLEAR, so it goes wherever
     * typed characters go unless it is matched against that constant.
     */
    val VIN = KeyboardLayout(
        listOf(
            chars("1234567890"),
            vinChars("QWERTYUIOP"),
            listOf(Key("", KeyType.EMPTY, widthMultiplier = 0.5f)) + chars("ASDFGHJKL") +
                listOf(Key("", KeyType.EMPTY, widthMultiplier = 0.5f)),
            listOf(Key("清空", KeyType.CHAR, text = VIN_CLEAR, widthMultiplier = 1.5f)) +
                chars("ZXCVBNM") +
                listOf(Key("⌫", KeyType.BACKSPACE, widthMultiplier = 1.5f)),
            listOf(
                Key("拼音", KeyType.MODE_ABC, widthMultiplier = 1.5f),
                Key("空格", KeyType.SPACE, widthMultiplier = 4.5f),
                Key("换行", KeyType.ENTER, widthMultiplier = 1.5f)
            )
        )
    )

    // Fixed panel: the VIN rows without the bottom mode/space/enter row.
    val VIN_PANEL = KeyboardLayout(
        listOf(
            chars("1234567890"),
            vinChars("QWERTYUIOP"),
            listOf(Key("", KeyType.EMPTY, widthMultiplier = 0.5f)) + chars("ASDFGHJKL") +
                listOf(Key("", KeyType.EMPTY, widthMultiplier = 0.5f)),
            listOf(Key("清空", KeyType.CHAR, text = VIN_CLEAR, widthMultiplier = 1.5f)) +
                chars("ZXCVBNM") +
                listOf(Key("⌫", KeyType.BACKSPACE, widthMultiplier = 1.5f))
        )
    )

    /**
     * Built from the same rows as VIN_PANEL except that the QWERTYUIOP row uses chars instead of
     * vinChars, so no key here is disabled. It also uses 0.5-width spacers and a clear key where
     * OE has 0.25 spacers and the "-" and "." keys.
     */
    val OE_PANEL = KeyboardLayout(
        listOf(
            chars("1234567890"),
            chars("QWERTYUIOP"),
            listOf(Key("", KeyType.EMPTY, widthMultiplier = 0.5f)) + chars("ASDFGHJKL") +
                listOf(Key("", KeyType.EMPTY, widthMultiplier = 0.5f)),
            listOf(Key("清空", KeyType.CHAR, text = VIN_CLEAR, widthMultiplier = 1.5f)) +
                chars("ZXCVBNM") +
                listOf(Key("⌫", KeyType.BACKSPACE, widthMultiplier = 1.5f))
        )
    )
}
