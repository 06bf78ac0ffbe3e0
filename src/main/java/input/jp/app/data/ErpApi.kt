/*
 * Talks to the ERP service: requesting an SMS code, logging in with it to get a store-bound
 * session, then querying that store's stock for a batch of OE numbers. Every call goes through
 * request, which POSTs JSON on its own daemon thread, parses the { code, msg, data } envelope and
 * posts the outcome back to the main thread. sendCode's validate_id feeds login, and login's
 * Session supplies the bearer token and store id that stock needs.
 */
package input.jp.app.data

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * ERP 接口客户端：短信验证码登录（绑定门店）+ 按 OE 号查本店库存（品质、产地、销售价）。
 * HttpURLConnection + 后台线程，统一解 { code, msg, data }，回调切回主线程。
 *
 * 接口：
 *   POST /v1/auth/send-code   body={phone}                     → {validate_id}
 *   POST /v1/auth/login       body={phone, validate_id, code}  → {access_token, refresh_token, store_id}
 *   POST /v1/stock/query      body={store_id, oes}             → {items:[{oe, name, quality, origin, sale_price, stock}]}
 */
object ErpApi {
    /** ERP 服务地址（由 Prefs.erpBase 设定） */
    @Volatile var base: String = "https://erp.example"

    data class Session(val phone: String, val accessToken: String, val refreshToken: String, val storeId: String)

    data class StockItem(
        val oe: String,
        val name: String,
        /** 品质：原厂 / 品牌 / 拆车 … */
        val quality: String,
        val origin: String,
        val salePrice: String,
        val stock: Int,
    )

    private val main = Handler(Looper.getMainLooper())

    fun sendCode(phone: String, onResult: (String) -> Unit, onError: (String) -> Unit) {
        /**
         * No bearer token is sent here or on login; a missing or empty validate_id counts as
         * failure.
         */
        request("/v1/auth/send-code", null, JSONObject().put("phone", phone), onError) { data ->
            val id = data?.optString("validate_id").orEmpty()
            if (id.isEmpty()) onError("验证码发送失败") else onResult(id)
        }
    }

    fun login(phone: String, validateId: String, code: String, onResult: (Session) -> Unit, onError: (String) -> Unit) {
        val body = JSONObject().put("phone", phone).put("validate_id", validateId).put("code", code)
        request("/v1/auth/login", null, body, onError) { data ->
            val at = data?.optString("access_token").orEmpty()
            val store = data?.optString("store_id").orEmpty()
            // Both access_token and store_id must be non-empty; refresh_token is kept even when
            // empty.
            if (at.isEmpty() || store.isEmpty()) onError("登录失败")
            else onResult(Session(phone, at, data?.optString("refresh_token").orEmpty(), store))
        }
    }

    /** 批量查本店库存；只返回有库存记录的 OE。 */
    fun stock(session: Session, oes: List<String>, onResult: (List<StockItem>) -> Unit, onError: (String) -> Unit) {
        val body = JSONObject().put("store_id", session.storeId).put("oes", JSONArray(oes))
        request("/v1/stock/query", session.accessToken, body, onError) { data ->
            val arr = data?.optJSONArray("items") ?: JSONArray()
            onResult((0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { o ->
                StockItem(
                    o.optString("oe"), o.optString("name"), o.optString("quality"),
                    o.optString("origin"), o.optString("sale_price"), o.optInt("stock"),
                )
            })
        }
    }

    private fun request(
        path: String, token: String?, body: JSONObject, onError: (String) -> Unit, onData: (JSONObject?) -> Unit,
    ) {
        thread(isDaemon = true, name = "qp-erp") {
            val result = runCatching {
                // Trimming trailing slashes from base keeps it from yielding a double slash, since
                // every path starts with '/'.
                val conn = URL(base.trimEnd('/') + path).openConnection() as HttpURLConnection
                try {
                    conn.requestMethod = "POST"; conn.connectTimeout = 8000; conn.readTimeout = 15000
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
                    conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                    val code = conn.responseCode
                    // Non-2xx bodies are read from the error stream so their envelope msg can
                    // still reach onError; an empty or non-JSON body makes JSONObject throw, which
                    // lands in onFailure.
                    val s = if (code in 200..299) conn.inputStream else conn.errorStream
                    code to JSONObject(s?.bufferedReader(Charsets.UTF_8)?.readText().orEmpty())
                } finally {
                    conn.disconnect()
                }
            }
            // Callbacks are posted to the main looper, so callers may touch views directly.
            main.post {
                result.fold(
                    onSuccess = { (http, env) ->
                        when {
                            // Envelope code 0 is success whatever the HTTP status; a missing code
                            // reads as -1, and HTTP 401 only matters when the envelope reports
                            // failure.
                            env.optInt("code", -1) == 0 -> onData(env.optJSONObject("data"))
                            http == 401 -> onError("ERP 登录已过期，请重新绑定")
                            else -> onError(env.optString("msg", "").ifEmpty { "请求失败" })
                        }
                    },
                    onFailure = { onError("网络异常：" + (it.message ?: "无法连接 ERP 服务器")) },
                )
            }
        }
    }
}
