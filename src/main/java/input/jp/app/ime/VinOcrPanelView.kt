/*
 * Builds the VIN recognition panel from a row of two equal tiles that start camera or album
 * capture. When a previous result is passed in, the panel also shows that result with its
 * VinValidator check and a button that sends the same string to onQueryVin. With a null result
 * only the two tiles appear.
 */
package input.jp.app.ime

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvatix.engine.VinValidator
import input.jp.app.R

/** 识别车架号面板：拍照 / 相册两个入口，显示上次识别结果及其校验，可直接查询该 VIN。 */
internal class VinOcrPanelView(
    context: Context,
    result: String?,
    onCamera: () -> Unit,
    onAlbum: () -> Unit,
    onQueryVin: (String) -> Unit,
    onBack: () -> Unit,
) : PanelLayout(context, "识别车架号", onBack) {
    init {
        val row = LinearLayout(context).apply { orientation = HORIZONTAL }
        // Zero width with weight 1 on both tiles splits the row evenly, each tile 96 dp tall.
        row.addView(source(R.drawable.ic_camera, "拍照识别", onCamera), LayoutParams(0, dpx(96f), 1f))
        row.addView(source(R.drawable.ic_photo_album, "相册选图", onAlbum), LayoutParams(0, dpx(96f), 1f))
        body.addView(row)
        if (result != null) {
            val r = VinValidator.validate(result)
            body.addView(TextView(context).apply {
                // A valid result reads green with a tick; otherwise the validator's error shows in
                // red, and the result can still be queried.
                text = "识别结果：$result\n" + if (r.valid) "✓ 校验通过" else "✗ ${r.error}"
                textSize = 15f
                setTextColor(Color.parseColor(if (r.valid) "#2E7D32" else "#C62828"))
                setPadding(dpx(16f), dpx(8f), dpx(16f), dpx(4f))
            })
            body.addView(textButton(context, "查询此 VIN") { onQueryVin(result) })
        }
    }

    /**
     * The whole tile takes the click, so tapping the label works as well as tapping the icon.
     */
    private fun source(icon: Int, label: String, onClick: () -> Unit) = LinearLayout(context).apply {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setOnClickListener { onClick() }
        addView(ImageView(context).apply { setImageResource(icon) }, LayoutParams(dpx(40f), dpx(40f)))
        addView(TextView(context).apply { text = label; textSize = 13f })
    }
}
