/*
 * Lists quick-reply phrases in a scrolling panel and hands the tapped one to onPick.
 */
package input.jp.app.ime

import android.content.Context
import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView

/** 快捷回复面板：点一条即上屏。 */
internal class PhrasePanelView(
    context: Context,
    phrases: List<String>,
    onPick: (String) -> Unit,
    onBack: () -> Unit,
) : PanelLayout(context, "快捷回复", onBack) {
    init {
        // An empty list shows only a hint row; otherwise each phrase becomes a full-width row
        // whose tap passes that exact string to onPick.
        if (phrases.isEmpty()) body.addView(TextView(context).apply {
            text = "暂无快捷回复，可在 App 中添加"
            setPadding(dpx(16f), dpx(16f), dpx(16f), dpx(16f))
        })
        phrases.forEach { p ->
            body.addView(TextView(context).apply {
                text = p
                textSize = 15f
                setTextColor(Color.parseColor("#1F1F1F"))
                setPadding(dpx(16f), dpx(12f), dpx(16f), dpx(12f))
                setOnClickListener { onPick(p) }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
    }
}
