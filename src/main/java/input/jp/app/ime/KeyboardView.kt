/*
 * Draws a KeyboardLayout as rounded keys and turns touches into key callbacks. computeRects turns
 * the layout into keyRects whenever size or layout changes, and both drawing and hit testing read
 * that list. A gesture keeps its state in the down-key fields: ACTION_DOWN picks the key and arms
 * a delayed long-press runnable, fireLongPress may switch the gesture into voice or letter-choice
 * mode, and ACTION_UP dispatches at most one outcome before resetTouch clears everything.
 */
package input.jp.app.ime

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import java.util.Locale
import kotlin.math.abs

/**
 * 键盘视图：按布局画键（宽度倍数、跨行键），处理点按、长按、上划、左划删除与按住空格说话。
 * 长按空格 = 按住说话，上滑进入取消区后松手即取消；九宫字母键长按弹出该键的字母供滑选。
 */
class KeyboardView(
    context: Context,
    private var layout: KeyboardLayout,
    private val onKey: (Key) -> Unit,
) : View(context) {

    var hapticEnabled = true
    /** 大写：英文模式下字母键显示大写 */
    var shifted = false
        set(v) { field = v; invalidate() }
    var english = false
        set(v) { field = v; invalidate() }
    var onLongKey: (Key) -> Unit = {}
    var onSwipeLetter: (String) -> Unit = {}
    var onClearAll: () -> Unit = {}
    var onVoiceStart: () -> Unit = {}
    /**
     * Receives true when the finger enters the cancel zone and false when it leaves; onVoiceEnd
     * gets true to finish and false to cancel.
     */
    var onVoiceMove: (Boolean) -> Unit = {}
    var onVoiceEnd: (Boolean) -> Unit = {}

    /** 每个键及其区域（布局或尺寸变化时重算） */
    internal val keyRects = ArrayList<Pair<Key, RectF>>()

    private val main = Handler(Looper.getMainLooper())
    /**
     * Per-gesture state; all of it except choiceIndex is cleared by resetTouch.
     */
    private var downKey: Key? = null
    private var downX = 0f
    private var downY = 0f
    private var longFired = false
    private var voice = false
    private var voiceCancel = false
    private var choices: List<String>? = null
    private var choiceIndex = 0
    private val longPress = Runnable { fireLongPress() }

    private val keyPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    init { setBackgroundColor(Color.parseColor("#D5D8DE")) }

    private fun dp(v: Float): Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics)

    fun switchLayout(newLayout: KeyboardLayout) {
        layout = newLayout
        // Dropping the gesture first keeps an old-layout key from being dispatched; rects are
        // rebuilt now because onSizeChanged will not fire if the size stays the same.
        resetTouch()
        computeRects(width, height)
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Height is 52dp per row, so a four-row layout asks for 208dp; width takes whatever the
        // parent offers.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (dp(52f) * layout.rows.size).toInt())
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = computeRects(w, h)

    /** 每行按宽度倍数占满整行；rowSpan 为键所跨的行数 */
    private fun computeRects(w: Int, h: Int) {
        keyRects.clear()
        // Before the first layout pass there is no size, so the list stays empty and every touch
        // misses.
        if (w <= 0 || h <= 0) return
        val rowH = h.toFloat() / layout.rows.size
        layout.rows.forEachIndexed { r, row ->
            val total = row.sumOf { it.widthMultiplier.toDouble() }.toFloat()
            // Each key gets width × its multiplier ÷ the row's sum: multipliers 1, 1, 2 on a 400px
            // row give 100, 100 and 200px.
            var x = 0f
            row.forEach { k ->
                val kw = w * k.widthMultiplier / total
                // The bottom is (r + rowSpan) × rowH, so a spanning key covers the EMPTY
                // placeholder below it, which keyAt and onDraw skip.
                keyRects.add(k to RectF(x, r * rowH, x + kw, (r + k.rowSpan) * rowH))
                x += kw
            }
        }
    }

    private fun keyAt(x: Float, y: Float): Key? =
        keyRects.firstOrNull { it.first.type != KeyType.EMPTY && it.second.contains(x, y) }?.first

    /** 字母键：英文且大写时显示大写 */
    private fun labelOf(k: Key): String =
        if (english && shifted && k.type == KeyType.CHAR && k.label.length == 1 && k.label[0] in 'a'..'z')
            k.label.uppercase(Locale.ROOT) else k.label

    override fun onDraw(canvas: Canvas) {
        val gap = dp(3f)
        for ((k, r) in keyRects) {
            if (k.type == KeyType.EMPTY) continue
            keyPaint.color = when {
                k == downKey -> Color.parseColor("#B0B6C0")
                k.type == KeyType.CHAR || k.type == KeyType.SPACE -> Color.WHITE
                else -> Color.parseColor("#ADB3BC")
            }
            keyPaint.alpha = if (k.disabled) 90 else 255
            canvas.drawRoundRect(r.left + gap, r.top + gap, r.right - gap, r.bottom - gap, dp(5f), dp(5f), keyPaint)
            if (k.type == KeyType.SHIFT && shifted) textPaint.color = Color.parseColor("#1A73E8")
            else textPaint.color = Color.parseColor("#1F1F1F")
            textPaint.alpha = if (k.disabled) 90 else 255
            textPaint.textSize = dp(if (k.label.length > 2) 14f else 18f)
            canvas.drawText(labelOf(k), r.centerX(), r.centerY() - (textPaint.ascent() + textPaint.descent()) / 2, textPaint)
        }
        // The letter-choice strip is drawn last, above the pressed key's top edge, only while
        // choices is set.
        val list = choices ?: return
        val anchor = keyRects.firstOrNull { it.first == downKey }?.second ?: return
        val cw = dp(36f)
        // The strip is cw × count wide, centred on the key and clamped inside the view: three
        // choices make it 108dp.
        val left = (anchor.centerX() - cw * list.size / 2).coerceIn(0f, maxOf(0f, width - cw * list.size))
        list.forEachIndexed { i, s ->
            keyPaint.color = if (i == choiceIndex) Color.parseColor("#1A73E8") else Color.WHITE
            keyPaint.alpha = 255
            val l = left + i * cw
            canvas.drawRect(l, anchor.top - dp(48f), l + cw, anchor.top, keyPaint)
            textPaint.color = if (i == choiceIndex) Color.WHITE else Color.BLACK
            textPaint.textSize = dp(18f)
            canvas.drawText(s, l + cw / 2, anchor.top - dp(18f), textPaint)
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                resetTouch()
                // A press off any key or on a disabled key is consumed but leaves downKey null, so
                // the later ACTION_UP does nothing.
                val k = keyAt(ev.x, ev.y) ?: return true
                if (k.disabled) return true
                downKey = k; downX = ev.x; downY = ev.y
                if (hapticEnabled) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                main.postDelayed(longPress, LONG_PRESS_MS)
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                val list = choices
                when {
                    voice -> {
                        // Voice is cancelled once the finger is more than 80dp above where it went
                        // down; onVoiceMove fires only when that state flips.
                        val cancel = downY - ev.y > dp(80f)
                        if (cancel != voiceCancel) { voiceCancel = cancel; onVoiceMove(cancel) }
                    }
                    list != null -> {
                        val anchor = keyRects.firstOrNull { it.first == downKey }?.second ?: return true
                        val cw = dp(36f)
                        // Must match the geometry in onDraw so the highlighted cell is the one
                        // under the finger.
                        val left = (anchor.centerX() - cw * list.size / 2).coerceIn(0f, maxOf(0f, width - cw * list.size))
                        choiceIndex = ((ev.x - left) / cw).toInt().coerceIn(0, list.size - 1)
                        invalidate()
                    }
                    // 手指移动超过阈值即视为滑动，不再算长按
                    abs(ev.x - downX) > dp(12f) || abs(ev.y - downY) > dp(12f) -> main.removeCallbacks(longPress)
                }
            }
            MotionEvent.ACTION_UP -> {
                val k = downKey
                val list = choices
                main.removeCallbacks(longPress)
                val dx = ev.x - downX
                val dy = ev.y - downY
                // Branch order sets precedence: voice and the choice strip win, any other long
                // press swallows the tap, then a 40dp leftward swipe on backspace clears all and a
                // 30dp mostly-upward swipe on a letter sends its displayed label; otherwise it is
                // a plain tap.
                when {
                    k == null -> Unit
                    voice -> onVoiceEnd(!voiceCancel)
                    list != null -> onSwipeLetter(list[choiceIndex])
                    longFired -> Unit
                    k.type == KeyType.BACKSPACE && dx < -dp(40f) -> onClearAll()
                    k.type == KeyType.CHAR && k.text.length == 1 && k.text[0] in 'a'..'z' &&
                        dy < -dp(30f) && abs(dy) > abs(dx) -> onSwipeLetter(labelOf(k))
                    else -> onKey(k)
                }
                resetTouch()
            }
            MotionEvent.ACTION_CANCEL -> {
                main.removeCallbacks(longPress)
                if (voice) onVoiceEnd(false)
                resetTouch()
            }
        }
        return true
    }

    private fun fireLongPress() {
        val k = downKey ?: return
        longFired = true
        val letters = KeyboardLayouts.t9LetterChoices(k)
        when {
            // Space is tested first, so it enters voice mode regardless of what t9LetterChoices
            // returns for it.
            k.type == KeyType.SPACE -> { voice = true; voiceCancel = false; onVoiceStart() }
            letters != null -> { choices = letters; choiceIndex = 0; invalidate() }
            else -> {
                onLongKey(k)
                // The long-press text is sent as a copy of the key carrying that text, and
                // longFired keeps the release from also sending the normal text.
                k.longPress?.let { onKey(k.copy(text = it)) }
            }
        }
    }

    private fun resetTouch() {
        main.removeCallbacks(longPress)
        downKey = null; longFired = false; voice = false; voiceCancel = false; choices = null
        invalidate()
    }

    companion object {
        const val LONG_PRESS_MS = 400L
    }
}
