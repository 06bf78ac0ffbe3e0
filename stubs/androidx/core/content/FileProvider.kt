package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import org.xmlpull.v1.XmlPullParser
import java.io.File

/**
 * Stand-in for androidx.core.content.FileProvider (an AAR not on the class path here).
 * Maps files to content://authority/<path name>/<relative path> after the provider's
 * android.support.FILE_PROVIDER_PATHS xml (cache-path, files-path, external-cache-path), and serves them.
 */
open class FileProvider : ContentProvider() {
    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(context!!, uri), ParcelFileDescriptor.parseMode(mode))

    /**
     * Ignores projection and always returns both columns; androidx FileProvider returns only the
     * requested ones.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val f = fileFor(context!!, uri)
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(f.name, f.length())) }
    }

    /**
     * Fixed extension table, where androidx FileProvider asks MimeTypeMap; other extensions come
     * back as octet-stream here.
     */
    override fun getType(uri: Uri): String? = when (uri.lastPathSegment?.substringAfterLast('.')?.lowercase()) {
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "apk" -> "application/vnd.android.package-archive"
        else -> "application/octet-stream"
    }

    /**
     * Returns null, and update returns 0, where androidx throws UnsupportedOperationException;
     * delete here keeps the file, while androidx deletes it.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            val (name, root) = roots(context, authority).entries
                .filter { path == it.value.path || path.startsWith(it.value.path + "/") }
                .maxByOrNull { it.value.path.length }?.toPair()
                ?: throw IllegalArgumentException("Failed to find configured root that contains $path")
            return Uri.Builder().scheme("content").authority(authority)
                .encodedPath(Uri.encode(name) + "/" + Uri.encode(path.removePrefix(root.path).trimStart('/'), "/"))
                .build()
        }

        internal fun fileFor(context: Context, uri: Uri): File {
            val segs = uri.pathSegments
            val root = roots(context, uri.authority!!)[segs.first()] ?: throw IllegalArgumentException("Unknown root in $uri")
            val f = File(root, segs.drop(1).joinToString("/")).canonicalFile
            require(f.path.startsWith(root.path)) { "Outside its root: $uri" }
            return f
        }

        private fun roots(context: Context, authority: String): Map<String, File> {
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("No provider for $authority")
            val parser = info.loadXmlMetaData(context.packageManager, "android.support.FILE_PROVIDER_PATHS")
                ?: throw IllegalArgumentException("Missing android.support.FILE_PROVIDER_PATHS meta-data")
            val out = HashMap<String, File>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                // Root-path and external-path entries, which androidx accepts, are skipped here.
                val base = when (parser.name) {
                    "cache-path" -> context.cacheDir
                    "files-path" -> context.filesDir
                    "external-cache-path" -> context.externalCacheDir
                    "external-files-path" -> context.getExternalFilesDir(null)
                    else -> null
                } ?: continue
                val name = parser.getAttributeValue(null, "name") ?: continue
                out[name] = File(base, parser.getAttributeValue(null, "path") ?: "").canonicalFile
            }
            return out
        }
    }
}
