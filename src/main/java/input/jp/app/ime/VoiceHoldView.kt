/*
 * Draws a hold-to-talk overlay: a dimmed background, the live recognized text in at most three
 * lines with the end kept visible, a release hint, and a rounded bar holding a 17-bar animated
 * waveform. Callers set partial, level and cancelZone. Changes to partial and cancelZone redraw at
 * once, while level is read on the next frame of the ticker, which advances phase and invalidates
 * every 32 ms while the view is attached. onTouchEvent returns false, so the view never consumes a
 * touch.
 */
package input.jp.app.ime

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import kotlin.math.sin

/** 按住说话的录音指示：半透明遮罩、实时识别文字、松开提示与随音量变化的波形。 */
class VoiceHoldView(context: Context) : View(context) {
    /** 实时识别文字；变化时重绘 */
    var partial: String = ""
        set(value) { if (field != value) { field = value; invalidate() } }
    /**
     * No setter here: a new value shows on the next ticker frame, at most about 32 ms later.
     * Values outside 0..1 are clamped when drawn.
     */
    var level: Float = 0f           // 0..1，立即响应（无平滑累积）
    var cancelZone: Boolean = false
        set(value) { if (field != value) { field = value; invalidate() } }
    /**
     * Zero or less means the height comes from the parent's spec size.
     */
    var fixedHeight: Int = 0        // 大于 0 时作为固定高度

    private var phase = 0f
    private val ticker = object : Runnable {
        // Each tick adds 0.22 rad, which is about 6.9 rad/s at 32 ms per tick, or one wave cycle
        // in roughly 0.9 s. The runnable re-posts itself until onDetachedFromWindow removes it.
        override fun run() { phase += 0.22f; invalidate(); postDelayed(this, 32) }
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    init {
        isClickable = false; isFocusable = false
        // 自己绘制内容，需打开 onDraw
        setWillNotDraw(false)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // Both dimensions take the spec size whatever its mode. Under UNSPECIFIED that size may be
        // 0.
        val h = if (fixedHeight > 0) fixedHeight else MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(w, h)
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); post(ticker) }
    override fun onDetachedFromWindow() { removeCallbacks(ticker); super.onDetachedFromWindow() }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // 1) 半透明深底
        canvas.drawColor(Color.parseColor("#8C1C1C1E"))

        // 2) 实时识别：最多 3 行，放不下时保留尾部
        val liveText = partial.trim().ifEmpty { "正在聆听…" }
        textPaint.typeface = Typeface.DEFAULT
        textPaint.textSize = dp(18f)
        textPaint.color = if (partial.isBlank()) Color.parseColor("#B3FFFFFF") else Color.WHITE
        val centerX = w / 2f
        // The text block starts 28 dp from the top, and each line may be up to 32 dp narrower than
        // the view.
        drawTail(canvas, liveText, centerX, dp(28f), w - dp(32f), 3)

        // 3) 松开提示：粗体白字
        val hint = if (cancelZone) "松开取消" else "松开识别"
        textPaint.typeface = Typeface.DEFAULT_BOLD
        textPaint.textSize = dp(15f)
        textPaint.color = Color.WHITE
        // The hint baseline sits 78 dp above the bottom, just above the bar, whose top is 64 dp
        // above the bottom.
        canvas.drawText(hint, centerX, h - dp(78f), textPaint)

        // 4) 底部圆角条：取消时红色，否则绿色
        val midTop = h - dp(64f); val midBot = h - dp(10f)
        fillPaint.color = Color.parseColor(if (cancelZone) "#B3FA5151" else "#B307C160")
        canvas.drawRoundRect(dp(16f), midTop, w - dp(16f), midBot, dp(16f), dp(16f), fillPaint)

        // 5) 圆角条内的白色波形
        val count = 17; val barW = dp(3f); val gap = dp(4f)
        val midY = (midTop + midBot) / 2f
        barPaint.color = Color.WHITE
        barPaint.style = Paint.Style.FILL
        // The bars span 17·3 + 16·4 = 115 dp, so the first bar starts at (w − 115 dp)/2 to center
        // the row.
        var cx = (w - (count * barW + (count - 1) * gap)) / 2f
        for (i in 0 until count) {
            // Each bar's phase is 0.48 rad ahead of the one before it, and sin is mapped from
            // −1..1 to 0..1.
            val wave = (sin((phase + i * 0.48f).toDouble()).toFloat() + 1f) / 2f
            val amp = 0.28f + 0.72f * level.coerceIn(0f, 1f)
            // amp runs from 0.28 to 1, so bars are 6 to 24 dp tall. At level 0 the tallest bar is
            // about 6 + 18·0.28 ≈ 11 dp.
            val barH = dp(6f) + dp(18f) * wave * amp
            val barTop = midY - barH / 2f
            canvas.drawRoundRect(cx, barTop, cx + barW, barTop + barH, barW / 2f, barW / 2f, barPaint)
            cx += barW + gap
        }
    }

    /**
     * 按字符宽度换行绘制，最多 maxLines 行。
     * 放不下时改为从尾部取最后 maxLines 行，首行前加省略号，保证尾端可见。
     */
    private fun drawTail(canvas: Canvas, text: String, cx: Float, top: Float, maxW: Float, maxLines: Int) {
        val lineH = textPaint.fontSpacing
        var lines = ArrayList<String>()
        var remain = text
        // The first pass breaks lines from the start. If the text fits in maxLines, remain ends
        // empty and these lines are drawn as they are.
        while (remain.isNotEmpty() && lines.size < maxLines) {
            val n = textPaint.breakText(remain, true, maxW, null)
            if (n <= 0) break
            lines.add(remain.substring(0, n))
            remain = remain.substring(n)
        }
        if (remain.isNotEmpty()) {
            // 从尾部反向收行，超宽按字符由末尾向前挤
            lines = ArrayList()
            var rest = text
            while (rest.isNotEmpty() && lines.size < maxLines) {
                var n = textPaint.breakText(rest, false, maxW, null)
                if (n <= 0) n = 1
                lines.add(0, rest.substring(rest.length - n))
                rest = rest.substring(0, rest.length - n)
            }
            if (rest.isNotEmpty() && lines.isNotEmpty()) lines[0] = ellipsizeStart(lines[0], maxW)
        }
        // ascent() is negative, so this puts the first line's glyph tops at top.
        var y = top - textPaint.ascent()
        for (ln in lines) {
            canvas.drawText(ln, cx, y, textPaint)
            y += lineH
        }
    }

    private fun ellipsizeStart(s: String, maxW: Float): String {
        if (textPaint.measureText(s) <= maxW) return s
        var rest = s
        // Leading chars are dropped until "…"+rest fits. If nothing fits, only "…" is returned.
        while (rest.isNotEmpty() && textPaint.measureText("…" + rest) > maxW) rest = rest.drop(1)
        return "…" + rest
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = false

    private fun dp(v: Float): Float = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics
    )
}
