/*
 * Shows the T9 syllable candidates as a vertical, scrolling column over the keyboard's left
 * column. setSyllables rebuilds the rows, and each tap passes that row's text to onPick. The
 * panel's size comes from onMeasure, which reads the keyboard sibling, so the keyboard must be the
 * container's first child and must be measured before this view.
 */
package input.jp.app.ime

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * 九宫拼音的音节选择栏：盖在键盘左列（宽 1/6、高 3/4，即九宫左列的三行），竖排可滚动；
 * 点音节 = 选定该音节。空列表时隐藏。
 */
class T9SyllablePanelView(context: Context, private val onPick: (String) -> Unit) : ScrollView(context) {

    private val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    init {
        setBackgroundColor(Color.parseColor("#EEF1F5"))
        addView(list)
        // Starts hidden; only setSyllables with a non-empty list makes it visible.
        visibility = GONE
    }

    private fun dp(v: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics).toInt()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Width is one sixth of the offered width: 1080 px gives 180 px. With a keyboard measured
        // at 800 px, the height below is 800 * 3 / 4 = 600 px.
        val w = MeasureSpec.getSize(widthMeasureSpec) / 6
        // 高度取自容器里先量好的键盘（第一个子 View），而非容器给的高度
        val h = (parent as ViewGroup).getChildAt(0).measuredHeight * 3 / 4
        super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
    }

    fun setSyllables(syllables: List<String>) {
        list.removeAllViews()
        visibility = if (syllables.isEmpty()) GONE else VISIBLE
        syllables.forEach { s ->
            list.addView(TextView(context).apply {
                text = s
                textSize = 15f
                gravity = Gravity.CENTER
                setTextColor(Color.parseColor("#1F1F1F"))
                setOnClickListener { onPick(s) }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(40f)))
        }
        // Scrolling back to the top makes each new list start at its first syllable.
        scrollTo(0, 0)
    }
}
