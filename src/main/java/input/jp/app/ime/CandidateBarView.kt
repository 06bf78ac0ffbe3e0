/*
 * Shows one horizontal strip inside a scroll view, plus an optional composing label pinned at the
 * top-left. showToolbar, showCandidates and showStatus each clear the strip, refill it and scroll
 * back to the start, so the latest call fully decides what is shown. setComposing both toggles the
 * label and pushes the scroll view down by a fixed strip height so the two do not overlap. Every
 * tap is forwarded to the Callbacks given at construction, and the view keeps no other state. The
 * constructor ends by showing the toolbar, so the bar never starts empty.
 */
package input.jp.app.ime

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvatix.engine.InputEngine

/**
 * Horizontal candidate / status bar shown above the keyboard.
 * - Tool mode: 工具 / 常用语 / OE键盘 / VIN键盘 / 123.
 * - Candidate mode: scrollable candidate words.
 * - Status mode: hint/error text beside a "← 拼音" back button.
 */
class CandidateBarView(
    context: Context,
    private val callbacks: Callbacks,
) : FrameLayout(context) {

    /**
     * One method per tap target. onCandidatePicked receives the candidate captured by the tapped
     * cell.
     */
    interface Callbacks {
        fun onCandidatePicked(candidate: InputEngine.Candidate)
        fun onToolPanel()
        fun onToolPhrases()
        fun onToolOe()
        fun onToolVin()
        fun onToolNumber()
        fun onBackToPinyin()
    }

    /**
     * Holds the current cells. Each show* call rebuilds its children from scratch.
     */
    private val container = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }
    /**
     * The container is WRAP_CONTENT wide, so a row wider than the bar scrolls horizontally instead
     * of being squeezed.
     */
    private val scroll = HorizontalScrollView(context).apply {
        isHorizontalScrollBarEnabled = false
        addView(container, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }
    // The composing text renders as small text above the candidates.
    private val composingView = TextView(context).apply {
        textSize = 12f
        setTextColor(Color.parseColor("#5F6368"))
        visibility = View.GONE
    }

    /**
     * The scroll view is added before composingView, so the FrameLayout draws the composing label
     * on top of it.
     */
    init {
        setBackgroundColor(Color.parseColor("#F7F8FA"))
        addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(composingView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.TOP or Gravity.START
            leftMargin = dp(12f)
            topMargin = dp(2f)
        })
        showToolbar()
    }

    /**
     * Converts dp to pixels and truncates toward zero.
     */
    private fun dp(v: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics).toInt()

    private companion object {
        // Top margin, in dp, given to the scroll view while composing text is visible, leaving a
        // strip for the label.
        const val COMPOSING_STRIP_DP = 17f
    }

    /**
     * Null or empty text hides the label and resets the margin to 0. The params are assigned back
     * to the scroll view so the margin change triggers a new layout.
     */
    private fun setComposing(text: String?) {
        val lp = scroll.layoutParams as LayoutParams
        if (!text.isNullOrEmpty()) {
            composingView.text = text
            composingView.visibility = VISIBLE
            lp.topMargin = dp(COMPOSING_STRIP_DP)
        } else {
            composingView.visibility = GONE
            lp.topMargin = 0
        }
        scroll.layoutParams = lp
    }

    /** Tool mode: the five fixed tool buttons. */
    fun showToolbar() {
        // Clears any composing strip left from candidate mode, so the tools sit at the top.
        setComposing(null)
        container.removeAllViews()
        addTool("⊞ 工具") { callbacks.onToolPanel() }
        addTool("常用语") { callbacks.onToolPhrases() }
        addTool("OE键盘") { callbacks.onToolOe() }
        addTool("VIN键盘") { callbacks.onToolVin() }
        addTool("123") { callbacks.onToolNumber() }
        // Resets the scroll offset left by a previously scrolled candidate row.
        scroll.scrollTo(0, 0)
    }

    /**
     * An empty list yields an empty strip, while a non-empty composing text is still shown above
     * it.
     */
    fun showCandidates(
        candidates: List<InputEngine.Candidate>,
        composing: String? = null,
    ) {
        // Smaller text when the composing line takes up room above the candidates.
        val compact = !composing.isNullOrEmpty()
        setComposing(composing)
        container.removeAllViews()
        // Each cell's click listener captures its own candidate c.
        candidates.forEach { c ->
            val cell = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(dp(14f), 0, dp(14f), 0)
                setOnClickListener { callbacks.onCandidatePicked(c) }
            }
            cell.addView(TextView(context).apply {
                text = c.word
                textSize = if (compact) 16f else 18f
                setTextColor(Color.parseColor("#1F1F1F"))
                gravity = Gravity.CENTER
            })
            // The second line appears only when standardName is non-null. An empty string still
            // shows "= ".
            if (c.standardName != null) {
                cell.addView(TextView(context).apply {
                    text = "= ${c.standardName}"
                    textSize = if (compact) 9f else 10f
                    setTextColor(Color.parseColor("#8A8F99"))
                    gravity = Gravity.CENTER
                })
            }
            container.addView(cell, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        }
        scroll.scrollTo(0, 0)
    }

    /**
     * Places the back-to-pinyin button first and the status text after it, with the composing
     * strip cleared.
     */
    fun showStatus(text: String, statusColor: Int = Color.parseColor("#455A64")) {
        setComposing(null)
        container.removeAllViews()
        addTool("← 拼音") { callbacks.onBackToPinyin() }
        container.addView(TextView(context).apply {
            this.text = text
            textSize = 14f
            setTextColor(statusColor)
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(12f), 0, dp(12f), 0)
        }, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        scroll.scrollTo(0, 0)
    }

    /**
     * Appends to the container without clearing it. Callers clear it first.
     */
    private fun addTool(label: String, onClick: () -> Unit) {
        container.addView(TextView(context).apply {
            text = label
            textSize = 14f
            setTextColor(Color.parseColor("#1A73E8"))
            gravity = Gravity.CENTER
            setPadding(dp(16f), 0, dp(16f), 0)
            setOnClickListener { onClick() }
        }, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
    }
}
