/*
 * Wraps a set of query endpoints in callback functions. Each request runs on a new background
 * thread, parses the JSON reply into an Envelope through readEnvelope, and passes it to dispatch,
 * which posts the success or error callback to the main looper. GET endpoints share get, which
 * URL-encodes parameters, while vinOcr sends a multipart JPEG body that prepareJpeg can shrink
 * beforehand. toCards works on its own and flattens a returned data value into lists of
 * label/value pairs for display. The only state kept between calls is the main-thread Handler.
 */
package input.jp.app.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * 查询接口客户端：原生 HttpURLConnection + 后台线程。
 * 统一解 { code, msg, data }，错误用 onError(httpCode, msg) 回调。回调投递到主线程，便于直接更新 UI。
 */
object QueryApi {
    /**
     * Bound to the main looper, so every callback posted by dispatch runs on the UI thread even
     * though the requests run on worker threads.
     */
    private val main = Handler(Looper.getMainLooper())

    // ---- 公开调用 ----

    /** 按 2 的幂降采样到长边小于 maxSide 附近，再以 JPEG 重新压缩；无法解码时原样返回。 */
    fun prepareJpeg(bytes: ByteArray, maxSide: Int = 2048, quality: Int = 88): ByteArray {
        // Decoding bounds only reads the dimensions without allocating pixels; when the bytes are
        // not a decodable image, outWidth and outHeight stay non-positive and the input is
        // returned as it is.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return bytes
        var sample = 1
        // Doubles sample while one more halving would still leave the long side at or above
        // maxSide. For a long side of 5000 with maxSide 2048, 5000/2=2500 gives sample 2, then
        // 5000/4=1250 stops, so the decoded long side is 2500 and can still exceed maxSide.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        val bmp = BitmapFactory.decodeByteArray(
            bytes, 0, bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: return bytes
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, out)
        // Frees the pixel memory right away once compress has written the JPEG bytes into out.
        bmp.recycle()
        return out.toByteArray()
    }

    fun vinDecode(base: String, token: String, vin: String, onSuccess: (Any?) -> Unit, onError: (Int, String) -> Unit) =
        get(base, token, "/v1/query/vin/decode", mapOf("vin" to vin), onSuccess, onError)

    /**
     * Sends matchType as query_match_type and defaults it to "exact".
     */
    fun oeSearch(base: String, token: String, partNumber: String, matchType: String = "exact", onSuccess: (Any?) -> Unit, onError: (Int, String) -> Unit) =
        get(
            base, token, "/v1/query/oe/search",
            mapOf("query_part_number" to partNumber, "query_match_type" to matchType), onSuccess, onError,
        )

    fun oeInterchange(base: String, token: String, partNumber: String, groupId: String, onSuccess: (Any?) -> Unit, onError: (Int, String) -> Unit) =
        get(base, token, "/v1/query/oe/interchange", mapOf("part_number" to partNumber, "group_id" to groupId), onSuccess, onError)

    fun oeModellist(base: String, token: String, partNumber: String, groupId: String, onSuccess: (Any?) -> Unit, onError: (Int, String) -> Unit) =
        get(base, token, "/v1/query/oe/modellist", mapOf("part_number" to partNumber, "group_id" to groupId), onSuccess, onError)

    /**
     * 图片 OCR：multipart 上传 JPEG（boundary 由原生拼），响应按 { code, msg, data } 解析。
     * data 为对象时从中取出识别结果串交给 onSuccess；取不到则 onError(0, …)。
     */
    fun vinOcr(
        base: String,
        token: String,
        imageBytes: ByteArray,
        fileName: String = "",
        onSuccess: (String) -> Unit,
        onError: (Int, String) -> Unit,
    ) {
        thread(name = "qp-query") {
            val boundary = "" + System.currentTimeMillis()
            val result = kotlin.runCatching<Envelope> {
                val conn = URL(base.trimEnd(*charArrayOf()) + "/v1/query/vin/ocr").openConnection() as HttpURLConnection
                try {
                    conn.requestMethod = "POST"; conn.connectTimeout = 10_000; conn.readTimeout = 30_000
                    conn.doOutput = true
                    conn.setRequestProperty("Authorization", "Bearer $token")
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                    // Writes the opening boundary, the part headers, a blank line, the raw image
                    // bytes, and then the closing boundary with trailing dashes. use closes the
                    // stream before readEnvelope asks for the response.
                    conn.outputStream.use { os ->
                        os.write("--$boundary\r\n".toByteArray())
                        os.write("Content-Disposition: form-data; name=\"file\"; filename=\"$fileName\"\r\n".toByteArray())
                        os.write("Content-Type: image/jpeg\r\n\r\n".toByteArray())
                        os.write(imageBytes)
                        os.write("\r\n--$boundary--\r\n".toByteArray())
                    }
                    readEnvelope(conn)
                } finally { conn.disconnect() }
            }
            // dispatch calls this lambda only when the envelope code is 0. data must then be a
            // JSONObject with a non-empty "vin", otherwise onError(0, "") is called.
            dispatch(result, { data ->
                val vin = (data as? JSONObject)?.optString("vin") ?: ""
                if (vin.isEmpty()) onError(0, "") else onSuccess(vin)
            }, onError)
        }
    }

    // ---- data -> 结果表 ----

    /** 把 data 拆成多张结果表：对象的非空标量字段记一张，其中的子对象/子数组递归展开；
     *  数组里的标量值合并成一张表（以 label "" 标识）；其余标量单独记一张。*/
    fun toCards(data: Any?): List<List<Pair<String, String>>> {
        val out = mutableListOf<List<Pair<String, String>>>()
        // An object adds one card of its own scalar fields before recursing into its children, so
        // a parent card always comes before its child cards. For example,
        // {"a":"1","b":{"c":"2"},"e":{}} gives [[a to 1],[c to 2]], and the empty e adds nothing.
        fun collect(n: Any?) {
            when (n) {
                null, JSONObject.NULL -> {}
                is JSONArray -> {
                    val scalars = mutableListOf<String>()
                    for (i in 0 until n.length()) {
                        val c = n.opt(i)
                        when (c) {
                            null, JSONObject.NULL -> {}
                            is JSONObject, is JSONArray -> collect(c)
                            else -> c.toString().trim().takeIf { it.isNotEmpty() }?.let { scalars.add(it) }
                        }
                    }
                    if (scalars.isNotEmpty()) out.add(listOf("" to scalars.joinToString("")))
                }
                is JSONObject -> {
                    val kv = mutableListOf<Pair<String, String>>()
                    val children = mutableListOf<Any>()
                    for (k in n.keys().asSequence().toList()) {
                        val c = n.opt(k)
                        when (c) {
                            null, JSONObject.NULL -> {}
                            is JSONObject -> if (c.length() > 0) children.add(c)
                            is JSONArray -> if (c.length() > 0) children.add(c)
                            else -> {
                                // Numbers and booleans are kept as their toString; whitespace-only
                                // strings are dropped.
                                val s = c.toString().trim()
                                if (s.isNotEmpty()) kv.add(k to s)
                            }
                        }
                    }
                    if (kv.isNotEmpty()) out.add(kv)
                    children.forEach { collect(it) }
                }
                else -> out.add(listOf("" to n.toString()))
            }
        }
        collect(data)
        return out
    }

    // ---- 传输 ----

    private class Envelope(val httpCode: Int, val code: Int, val msg: String, val data: Any?)

    private fun get(base: String, token: String, path: String, params: Map<String, String>, ok: (Any?) -> Unit, err: (Int, String) -> Unit) {
        thread(name = "qp-query") {
            // Only the values are encoded, because the keys are the fixed literal names passed by
            // the public calls.
            val qs = params.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
            val result = kotlin.runCatching<Envelope> {
                val conn = URL(base.trimEnd(*charArrayOf()) + path + "?" + qs).openConnection() as HttpURLConnection
                try {
                    // Uses shorter timeouts than the OCR upload, which allows 30 seconds to read.
                    conn.requestMethod = "GET"; conn.connectTimeout = 8000; conn.readTimeout = 20000
                    conn.setRequestProperty("Authorization", "Bearer $token")
                    readEnvelope(conn)
                } finally { conn.disconnect() }
            }
            dispatch(result, ok, err)
        }
    }

    private fun readEnvelope(conn: HttpURLConnection): Envelope {
        val http = conn.responseCode
        // A non-2xx status reads errorStream, and a missing stream gives an empty body. A body
        // that is not a JSON object makes JSONObject throw, and the caller's runCatching turns
        // that into err(-1, message).
        val body = (if (http in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader()?.readText().orEmpty()
        val obj = JSONObject(body)
        val dataRaw = obj.opt("data")
        // data 可能是字符串化的 JSON，能解析就展开，否则保留原串
        val data: Any? = if (dataRaw is String)
            // A string holding serialized JSON is turned into that JSONObject or JSONArray; if
            // tokenizing throws, the raw string is kept.
            kotlin.runCatching { JSONTokener(dataRaw).nextValue() }.getOrElse { dataRaw }
        else dataRaw
        // A missing code becomes -1, so such a reply is never treated as success.
        return Envelope(http, obj.optInt("code", -1), obj.optString("msg", ""), data)
    }

    private fun dispatch(result: Result<Envelope>, ok: (Any?) -> Unit, err: (Int, String) -> Unit) {
        main.post {
            // Checks in order: a transport exception gives err(-1, message); then code 0 means
            // success whatever the HTTP status; then HTTP 401 gets the fixed login message. For
            // example, HTTP 200 with code 5 gives err(200, msg), and HTTP 401 with code 0 still
            // calls ok.
            val ex = result.exceptionOrNull()
            if (ex != null) { err(-1, "" + (ex.message ?: "无法连接服务器")); return@post }
            val env = result.getOrThrow()
            if (env.code == 0) ok(env.data)
            else if (env.httpCode == 401) err(401, "登录已过期，请重新登录")
            else err(env.httpCode, env.msg.ifEmpty { "" })
        }
    }
}
