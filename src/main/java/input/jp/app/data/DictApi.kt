/*
 * Lists downloadable dictionaries and fetches their bytes with plain blocking HttpURLConnection
 * calls. fetchManifest returns manifest Items, and resolveUrl turns an Item's cdnUrl into a full
 * address against the same base. download then reads that address fully into memory. Unlike
 * AuthApi, nothing here switches threads or uses callbacks: each method blocks and reports failure
 * by throwing, so callers must run it off the Android main thread.
 */
package input.jp.app.data

import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * 远端词库接口：GET /v1/dict/manifest 列出可下载的词库，
 * 客户端再直连 cdnUrl 下载字节。无需登录 token。
 */
object DictApi {
    /**
     * One manifest entry; latestVer and size default to 0, and md5 and cdnUrl to empty strings,
     * when the server omits them.
     */
    data class Item(
        val id: String,
        val latestVer: Int,
        val size: Long,
        val md5: String,
        val cdnUrl: String,
    ) {
        override fun toString(): String =
            "Item(id=" + id + ", latestVer=" + latestVer + ", size=" + size + "" + md5 + "" + cdnUrl + ")"
    }

    /** 拉清单，带上平台与设备 id。 */
    @Throws(IOException::class, JSONException::class)
    fun fetchManifest(base: String, deviceId: String): List<Item> {
        // deviceId is URL-encoded so characters such as spaces or & cannot break the query string.
        val q = "platform=android&device_id=" + URLEncoder.encode(deviceId, Charsets.UTF_8.name())
        val conn = (URL(base.trimEnd(*charArrayOf()) + "/v1/dict/manifest?" + q).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 8000
            readTimeout = 15000
        }
        try {
            val code = conn.responseCode
            val s = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = s?.let { InputStreamReader(it, Charsets.UTF_8).buffered().readText() }.orEmpty()
            val env = JSONObject(text)
            // A non-zero or missing code throws IllegalStateException carrying the server msg;
            // this exception is unchecked and not in the @Throws list.
            if (env.optInt("code", -1) != 0) throw IllegalStateException(env.optString("msg", ""))
            // A code 0 reply without data or dicts returns an empty list rather than throwing.
            val dicts = env.optJSONObject("data")?.optJSONArray("dicts") ?: return emptyList()
            val out = ArrayList<Item>()
            for (i in 0 until dicts.length()) {
                // Non-object entries and entries without an id are skipped silently, so the result
                // can be shorter than the JSON array.
                val o = dicts.optJSONObject(i) ?: continue
                val id = o.optString("id")
                if (id.isEmpty()) continue
                out.add(Item(id, o.optInt("latest_ver"), o.optLong("size"), o.optString("md5"), o.optString("cdn_url")))
            }
            return out
        } finally {
            conn.disconnect()
        }
    }

    /** 把清单里的相对/绝对 cdnUrl 解析成可请求地址（相对地址拼在 base 后）。 */
    fun resolveUrl(base: String, cdnUrl: String): String =
        if (cdnUrl.startsWith("http://") || cdnUrl.startsWith("https://")) cdnUrl
        else base.trimEnd(*charArrayOf()) + (if (cdnUrl.startsWith("/")) cdnUrl else "/$cdnUrl")

    /** 下载整包字节（不带鉴权头）。 */
    @Throws(IOException::class)
    fun download(url: String): ByteArray {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            // HttpURLConnection does not follow redirects that switch protocol, for example http
            // to https, even with this flag on.
            instanceFollowRedirects = true
            connectTimeout = 8000
            // The read timeout bounds each read from the socket, not the total download time.
            readTimeout = 60000
        }
        try {
            // Any non-2xx status throws with the bare status number as the message; for example a
            // 404 gives "404".
            if (conn.responseCode !in 200..299) throw IllegalStateException("" + conn.responseCode)
            // The whole package is buffered into one ByteArray, so its size is limited by
            // available heap.
            return conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }
}
