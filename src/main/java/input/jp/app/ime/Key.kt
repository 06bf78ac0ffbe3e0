/*
 * Describes keyboard keys and layouts as plain data that KeyboardView lays out and dispatches.
 */
package input.jp.app.ime

enum class KeyType {
    CHAR, BACKSPACE, SPACE, ENTER, MODE_NUM, MODE_SYMBOL, MODE_ABC, MODE_QWERTY, MODE_T9, SHIFT, LANG, RETRY, EMPTY
}

/**
 * One key. [text] is what a CHAR key types; [longPress] is the text a long press types instead;
 * [rowSpan] is the number of rows the key spans (the rows below leave an EMPTY key of the same width
 * under it); [disabled] keys are drawn dimmed and ignore taps.
 */
data class Key(
    val label: String,
    val type: KeyType = KeyType.CHAR,
    val text: String = label,
    val widthMultiplier: Float = 1f,
    val longPress: String? = null,
    val rowSpan: Int = 1,
    val disabled: Boolean = false,
)

/**
 * Rows run top to bottom; KeyboardView gives each row equal height and splits its width by
 * widthMultiplier.
 */
class KeyboardLayout(val rows: List<List<Key>>)
