/*
 * Talks to the update server over HttpURLConnection. check builds the version query and maps the
 * JSON envelope into VersionInfo. resolveUrl turns a download_url into a full URL against the
 * server base. download streams the APK into memory while reporting progress. Each call opens and
 * disconnects its own connection, so the object keeps no state.
 */
package input.jp.app.data

import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * APP 自更新接口客户端：查版本 + 下载 apk。
 * 基于 HttpURLConnection 实现——版本检查走 GET /v1/app/version，
 * 下载 apk 支持绝对/相对下载地址。
 */
object AppVersionApi {

    data class VersionInfo(
        val hasUpdate: Boolean,
        /** apk 版本名*/
        val latestVerName: String,
        /** versionCode */
        val latestVerCode: Int,
        /** 强制更新标记 */
        val forceUpdate: Boolean,
        val changelog: String,
        /** 相对或绝对下载地址 */
        val downloadUrl: String,
        /** apk 原始字节 MD5 */
        val apkMd5: String,
        val apkSize: Long
    )

    /** GET /v1/app/version → [VersionInfo]；业务码非 0 或缺少 data 时返回 null，网络/解析失败抛出。 */
    fun check(base: String, verName: String, verCode: Long, deviceId: String): VersionInfo? {
        /**
         * Form-encodes query values, e.g. "1.2 beta" becomes "1.2+beta".
         */
        val enc = { s: String -> URLEncoder.encode(s, Charsets.UTF_8.name()) }
        val b = base.trimEnd(*charArrayOf())
        val url = "$b/v1/app/version?platform=android" +
            "&ver_name=${enc(verName)}" + "&ver_code=" + "$verCode&device_id=${enc(deviceId)}"
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            conn.apply {
                requestMethod = "GET"
                connectTimeout = 8000
                readTimeout = 12000
            }
            // Error bodies are read too, so a non-2xx reply carrying a JSON code still parses. A
            // missing body becomes "", and JSONObject("") throws JSONException.
            val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader()?.readText().orEmpty()
            val root = JSONObject(text)
            // A missing code defaults to -1 and is treated as failure.
            if (root.optInt("code", -1) != 0) return null
            val data = root.optJSONObject("data") ?: return null
            // The opt* getters turn missing fields into false, 0 or "" instead of throwing. An
            // empty apk_md5 therefore disables verification, and an empty download_url makes
            // downloadApk report an error.
            VersionInfo(
                hasUpdate = data.optBoolean("has_update"),
                latestVerName = data.optString("latest_ver_name"),
                latestVerCode = data.optInt("latest_ver_code"),
                forceUpdate = data.optBoolean("force_update"),
                changelog = data.optString("changelog"),
                downloadUrl = data.optString("download_url"),
                apkMd5 = data.optString("apk_md5"),
                apkSize = data.optLong("apk_size")
            )
        } finally {
            // Runs on every exit, including the early null returns and thrown exceptions.
            conn.disconnect()
        }
    }

    /** 下载地址相对路径 → 绝对路径（相对服务器 base）。 */
    fun resolveUrl(base: String, url: String): String =
        if (url.startsWith("http://") || url.startsWith("https://")) {
            url
        } else {
            base.trimEnd(*charArrayOf()) + if (url.startsWith("/")) url else "/$url"
        }

    /** 无鉴权 GET 下载，onProgress(done,total)，返回 apk 原始字节。 */
    @Throws(IOException::class)
    fun download(url: String, onProgress: ((Long, Long) -> Unit)? = null): ByteArray {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = "GET"
                instanceFollowRedirects = true
                connectTimeout = 8000
                readTimeout = 120000
            }
            // Throws IllegalStateException whose message is the status code, e.g. "404", which
            // downloadApk passes to onError.
            check(conn.responseCode in 200..299) { "${conn.responseCode}" }
            // An unknown or zero length becomes -1 so the UI can show indeterminate progress.
            val total = conn.contentLengthLong.let { if (it > 0) it else -1L }
            val buf = ByteArray(8192)
            var done = 0L
            return conn.inputStream.use { inp ->
                val out = ByteArrayOutputStream()
                while (true) {
                    val n = inp.read(buf)
                    // A read into a non-empty buffer returns -1 at end of stream, ending the loop.
                    if (n <= 0) break
                    out.write(buf, 0, n)
                    done += n
                    // Called once per chunk of up to 8192 bytes, on the downloading thread.
                    onProgress?.invoke(done, total)
                }
                // The whole APK is held in memory so its MD5 can be checked before it is written.
                out.toByteArray()
            }
        } finally {
            conn.disconnect()
        }
    }
}
