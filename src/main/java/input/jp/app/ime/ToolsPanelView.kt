/*
 * Builds the tools panel as a three-column grid of text buttons. Two buttons choose the full or
 * nine-key layout through onKeyboardMode, and five call their own callbacks. The button for the
 * layout in use is highlighted.
 */
package input.jp.app.ime

import android.content.Context
import android.graphics.Color
import android.widget.GridLayout

/** 工具面板：全键盘/九宫切换（当前的一项高亮）与各功能入口。 */
internal class ToolsPanelView(
    context: Context,
    nineKeyOn: Boolean,
    onBack: () -> Unit,
    onKeyboardMode: (Boolean) -> Unit,
    onQuickReply: () -> Unit,
    onVinQuery: () -> Unit,
    onOeQuery: () -> Unit,
    onOcr: () -> Unit,
    onFeedback: () -> Unit,
) : PanelLayout(context, "工具", onBack) {
    init {
        val grid = GridLayout(context).apply { columnCount = 3 }
        listOf(
            "全键盘" to { onKeyboardMode(false) },
            "九宫格" to { onKeyboardMode(true) },
            "快捷回复" to onQuickReply,
            "VIN 查询" to onVinQuery,
            "OE 号查询" to onOeQuery,
            "识别车架号" to onOcr,
            "意见反馈" to onFeedback,
        ).forEach { (label, action) ->
            grid.addView(textButton(context, label, action).apply {
                // Only the current mode's button is highlighted: with nineKeyOn true only 九宫格
                // matches, and with it false only 全键盘 does. Other labels also pass the first test
                // when nineKeyOn is false, but they fail the set check.
                if ((label == "九宫格") == nineKeyOn && label in setOf("全键盘", "九宫格")) {
                    setBackgroundColor(Color.parseColor("#E8F0FE"))
                }
                minWidth = dpx(100f)
                minHeight = dpx(52f)
            })
        }
        body.addView(grid)
    }
}
