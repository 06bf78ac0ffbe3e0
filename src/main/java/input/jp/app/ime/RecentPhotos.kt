/*
 * Reads the device gallery through MediaStore: which read permission applies, the newest image
 * URIs, and their raw bytes.
 */
package input.jp.app.ime

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

/** 相册最近照片：读图权限、按时间倒序取最新图片、读字节。 */
object RecentPhotos {
    /**
     * From API 33 images need READ_MEDIA_IMAGES; earlier versions use READ_EXTERNAL_STORAGE.
     */
    fun permission(): String =
        if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE

    fun allowed(context: Context): Boolean =
        context.checkSelfPermission(permission()) == PackageManager.PERMISSION_GRANTED

    /** 最新的 limit 张图片（content uri） */
    fun latest(context: Context, limit: Int = 40): List<Uri> {
        val base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val out = ArrayList<Uri>()
        // A failing query returns the URIs read so far, possibly none.
        runCatching {
            context.contentResolver.query(base, arrayOf(MediaStore.Images.Media._ID), null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC")?.use { c ->
                while (c.moveToNext() && out.size < limit) out.add(ContentUris.withAppendedId(base, c.getLong(0)))
            }
        }
        return out
    }

    /**
     * Returns null when the stream cannot be opened or reading throws.
     */
    fun readBytes(context: Context, uri: Uri): ByteArray? =
        runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
}
