/*
 * Shows the newest gallery images as a four-column grid and sends a tapped photo, with the 原图
 * checkbox state, to onPick. Cells are created on the main thread first, then a daemon thread
 * decodes each thumbnail and posts it back; onPick's done callback later writes its message under
 * the checkbox.
 */
package input.jp.app.ime

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.CheckBox
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import kotlin.concurrent.thread

/**
 * 最近照片：网格列出相册最新图片，点一张即识别车架号；「原图」开关决定是否按原图精度上传；
 * 识别失败时显示 onPick 的 done 传回的消息。
 */
internal class RecentPhotoSheetView(
    context: Context,
    onBack: () -> Unit,
    private val onPick: (Uri, Boolean, (String?) -> Unit) -> Unit,
) : PanelLayout(context, "最近照片", onBack) {

    private val original = CheckBox(context).apply { text = "原图" }
    private val message = TextView(context).apply { setPadding(dpx(16f), dpx(4f), dpx(16f), dpx(4f)) }
    private val main = Handler(Looper.getMainLooper())

    init {
        body.addView(original)
        body.addView(message)
        val grid = GridLayout(context).apply { columnCount = 4 }
        val photos = RecentPhotos.latest(context)
        if (photos.isEmpty()) message.text = "相册里没有照片"
        // Cell side is a quarter of the screen width in pixels, the same target used for
        // downsampling.
        val side = context.resources.displayMetrics.widthPixels / 4
        val cells = photos.map { uri ->
            ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setPadding(2, 2, 2, 2)
                setOnClickListener { pick(uri) }
                grid.addView(this, GridLayout.LayoutParams().apply { width = side; height = side })
            }
        }
        // 缩略图在后台逐张解码（按 2 的幂降采样到格子大小）
        thread(isDaemon = true, name = "qp-thumbs") {
            // zip pairs each uri with the cell built for it, since both lists share the order of
            // photos.
            photos.zip(cells).forEach { (uri, img) ->
                val bytes = RecentPhotos.readBytes(context, uri) ?: return@forEach
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                var sample = 1
                // Doubles the sample while the halved longest side still covers a cell: 4000px
                // with 270px cells gives 8, decoding at about 500px.
                while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= side) sample *= 2
                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
                main.post { img.setImageBitmap(bmp) }
            }
        }
        body.addView(grid)
    }

    private fun pick(uri: Uri) {
        message.text = "识别中…"
        // A null message clears the text.
        onPick(uri, original.isChecked) { msg -> message.text = msg ?: "" }
    }
}
