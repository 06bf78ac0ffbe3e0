/*
 * Fetches a dictionary manifest, downloads each pack newer than its locally recorded version,
 * checks its MD5 when one is given, and writes it into an overlay directory under app files. Saved
 * versions and the generation counter change only when the loop finishes having written at least
 * one pack.
 */
package input.jp.app.data

import android.content.Context
import java.io.File
import java.security.MessageDigest

/**
 * 词库增量同步：对比本地版本，按后台下发的 CDN 地址增量下载覆写包到内部存储（overlay）。
 */
object DictSync {

    /** 基座包 id -> 展示名 */
    val PACK_NAMES = linkedMapOf(
        "l0_8105" to "L0 通用单字",
        "l0_daily" to "L0 日常词",
        "l0_base" to "L0 通用词",
        "l0_ext" to "L0 扩展词",
        "common" to "通用高频",
        "parts" to "行业配件",
        "vehicle" to "车型品牌",
        "slang" to "俗称映射",
        "t9_em" to "9键发射表"
    )

    /**
     * Serializes checkAndApply so concurrent syncs never write the same files or versions at once.
     */
    private val lock = Any()

    fun overlayDir(context: Context): File = File(context.applicationContext.filesDir, "dict")

    data class Result(
        /** 本轮实际下载更新的包 id */
        val updated: List<String>,
        /** 本轮拉到的清单条目数 */
        val manifestCount: Int,
        val error: String?
    )

    /** 同步阻塞，调用方务必放在后台线程。 */
    fun checkAndApply(context: Context, prefs: Prefs): Result = synchronized(lock) {
        try {
            val entries = DictApi.fetchManifest(prefs.serverBase, prefs.deviceId)
            val local = prefs.dictVersions().toMutableMap()
            val updated = arrayListOf<String>()
            val dir = overlayDir(context).also { it.mkdirs() }
            for (e in entries) {
                // A missing local version counts as 0, so an unknown id with latestVer 1 is
                // downloaded.
                if (e.latestVer <= (local[e.id] ?: 0) || e.cdnUrl.isEmpty()) continue
                val target = File(dir, "${e.id}.qpd")
                val tmp = File(dir, "${e.id}.qpd.tmp")
                // Rejects ids whose file would resolve outside the dict directory, such as one
                // containing "../".
                if (!isDirectChild(dir, target) || !isDirectChild(dir, tmp)) continue
                val bytes = DictApi.download(DictApi.resolveUrl(prefs.serverBase, e.cdnUrl))
                // An empty md5 skips the check. A mismatch returns at once, so packs already
                // written this round keep their old recorded versions and are fetched again next
                // run.
                if (e.md5.isNotEmpty() && !md5Hex(bytes).equals(e.md5, true)) {
                    return Result(updated, entries.size, "${e.id} 校验失败")
                }
                tmp.writeBytes(bytes)
                if (target.exists()) target.delete()
                // If the rename fails, the bytes go straight to the target.
                if (!tmp.renameTo(target)) { target.writeBytes(bytes); tmp.delete() }
                local[e.id] = e.latestVer
                updated += e.id
            }
            if (updated.isNotEmpty()) {
                prefs.setDictVersions(local)
                prefs.bumpDictGeneration()
            }
            Result(updated, entries.size, null)
        } catch (e: Exception) {
            // Any failure, including the manifest fetch, reports no updates and a count of 0.
            Result(emptyList(), 0, e.message ?: "网络异常")
        }
    }

    private fun isDirectChild(dir: File, file: File): Boolean =
        file.canonicalFile.parentFile == dir.canonicalFile

    private fun md5Hex(bytes: ByteArray): String {
        val d = MessageDigest.getInstance("MD5").digest(bytes)
        // Two lowercase hex digits per byte, compared case-insensitively above.
        return d.joinToString("") { "%02x".format(it) }
    }
}
