/*
 * Shared building blocks for the keyboard's panels: dp-to-pixel conversion, a blue text button, a
 * back-plus-title header, and PanelLayout, which stacks that header over a scrolling body for
 * subclasses to fill.
 */
package input.jp.app.ime

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** 面板共用的小部件：dp 换算、标题栏（← 返回 + 标题）、文字按钮。 */
internal fun View.dpx(v: Float): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics).toInt()

/**
 * Clickable blue text with 12dp by 8dp padding, used both for header back buttons and for panel
 * actions.
 */
internal fun textButton(context: Context, label: String, onClick: () -> Unit) = TextView(context).apply {
    text = label
    textSize = 14f
    gravity = Gravity.CENTER
    setTextColor(Color.parseColor("#1A73E8"))
    setPadding(dpx(12f), dpx(8f), dpx(12f), dpx(8f))
    setOnClickListener { onClick() }
}

internal fun panelHeader(context: Context, title: String, onBack: () -> Unit) = LinearLayout(context).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    setBackgroundColor(Color.parseColor("#F7F8FA"))
    addView(textButton(context, "← 返回", onBack))
    addView(TextView(context).apply {
        text = title
        textSize = 16f
        setTextColor(Color.parseColor("#1F1F1F"))
    })
}

/** 竖排面板：标题栏 + 可滚动内容 */
internal open class PanelLayout(context: Context, title: String, onBack: () -> Unit) : LinearLayout(context) {
    /**
     * Subclasses add their rows here; it sits inside the ScrollView, so long content scrolls.
     */
    val body = LinearLayout(context).apply { orientation = VERTICAL }

    init {
        orientation = VERTICAL
        setBackgroundColor(Color.WHITE)
        addView(panelHeader(context, title, onBack), LayoutParams(LayoutParams.MATCH_PARENT, dpx(44f)))
        // The scroll area starts at 240dp tall and, with weight 1, absorbs any extra height left
        // under the 44dp header.
        addView(ScrollView(context).apply { addView(body) }, LayoutParams(LayoutParams.MATCH_PARENT, dpx(240f), 1f))
    }
}
