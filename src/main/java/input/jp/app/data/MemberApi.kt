/*
 * Wraps a backend's member, plan, order and feedback endpoints as callback-style calls. Each
 * public method builds an optional JSON body and hands it to request, which runs the HTTP exchange
 * on a new daemon thread, parses a reply envelope of code, msg and data, and posts the outcome to
 * the main looper. The public methods then map the data field into MemberInfo, a Plan list or
 * OrderResult through opt* lookups, so missing keys yield zeros, empty strings or false instead of
 * errors. Calls share no state beyond the main Handler.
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
 * 会员 / 订单 / 反馈 API 客户端。
 *
 * 接口：
 *   GET  /v1/member/info
 *   GET  /v1/member/plans
 *   POST /v1/member/orders             body={plan_id, channel}
 *   POST /v1/member/orders/confirm     body={order_no}
 *   POST /v1/member/orders/mock-pay    body={order_no}
 *   POST /v1/feedback/dict
 *
 * 鉴权：Authorization: Bearer <token>
 */
object MemberApi {

    /**
     * Fields absent from the reply take the defaults chosen in getInfo, so free_total missing
     * gives freeTotal 10.
     */
    data class MemberInfo(
        val freeTotal: Int,
        val freeUsed: Int,
        val freeRemaining: Int,
        val isMember: Boolean,
        val planId: String,
        val planName: String,
        val dailyLimit: Int,
        val todayUsed: Int,
        val todayRemaining: Int,
        val expiresAt: String,   // 缺省时为空串
    )

    data class Plan(
        val id: String,
        val name: String,
        val priceFen: Int,
        val dailyLimit: Int,
        val durationDays: Int,
    )

    data class OrderResult(
        val orderNo: String,
        val channel: String,
        val mock: Boolean,
        val payParams: JSONObject?,
    )

    /**
     * request posts both callbacks through this Handler, so onSuccess and onError always run on
     * the main thread and may touch UI.
     */
    private val main = Handler(Looper.getMainLooper())

    fun getInfo(
        base: String,
        token: String,
        onSuccess: (MemberInfo) -> Unit,
        onError: (Int, String) -> Unit,
    ) {
        request(base, token, "GET", "/v1/member/info", null, { data ->
            val o = data as? JSONObject ?: JSONObject()
            onSuccess(
                MemberInfo(
                    freeTotal = o.optInt("free_total", 10),
                    freeUsed = o.optInt("free_used", 0),
                    freeRemaining = o.optInt("free_remaining", 0),
                    isMember = o.optBoolean("is_member", false),
                    planId = o.optString("plan_id", ""),
                    planName = o.optString("plan_name", ""),
                    dailyLimit = o.optInt("daily_limit", 0),
                    todayUsed = o.optInt("today_used", 0),
                    todayRemaining = o.optInt("today_remaining", 0),
                    expiresAt = o.optString("expires_at", ""),
                )
            )
        }, onError)
    }

    fun getPlans(
        base: String,
        onSuccess: (List<Plan>) -> Unit,
        onError: (Int, String) -> Unit,
    ) {
        // A null token means no Authorization header is sent for the plan list.
        request(base, null, "GET", "/v1/member/plans", null, { data ->
            val arr = (data as? JSONObject)?.optJSONArray("plans") ?: JSONArray()
            val plans = ArrayList<Plan>()
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped; a missing or empty plans array yields
                // an empty list rather than an error.
                val obj = arr.optJSONObject(i) ?: continue
                plans.add(
                    Plan(
                        id = obj.optString("id", ""),
                        name = obj.optString("name", ""),
                        priceFen = obj.optInt("price_fen", 0),
                        dailyLimit = obj.optInt("daily_limit", 0),
                        durationDays = obj.optInt("duration_days", 0),
                    )
                )
            }
            onSuccess(plans)
        }, onError)
    }

    fun createOrder(
        base: String,
        token: String,
        planId: String,
        channel: String = "wechat",
        onSuccess: (OrderResult) -> Unit,
        onError: (Int, String) -> Unit,
    ) {
        val body = JSONObject().put("plan_id", planId).put("channel", channel)
        request(base, token, "POST", "/v1/member/orders", body, { data ->
            val o = data as? JSONObject ?: JSONObject()
            onSuccess(
                OrderResult(
                    orderNo = o.optString("order_no", ""),
                    channel = o.optString("channel", ""),
                    mock = o.optBoolean("mock", false),
                    payParams = o.optJSONObject("pay_params"),
                )
            )
        }, onError)
    }

    fun confirmOrder(
        base: String,
        token: String,
        orderNo: String,
        onSuccess: (Boolean) -> Unit,
        onError: (Int, String) -> Unit,
    ) {
        val body = JSONObject().put("order_no", orderNo)
        request(base, token, "POST", "/v1/member/orders/confirm", body, { data ->
            val o = data as? JSONObject
            // The result is true only when data is an object whose paid is true; any other shape
            // gives false.
            onSuccess(o?.optBoolean("paid", false) == true)
        }, onError)
    }

    /** 模拟支付指定订单。 */
    fun mockPay(
        base: String,
        token: String,
        orderNo: String,
        onSuccess: () -> Unit,
        onError: (Int, String) -> Unit,
    ) {
        val body = JSONObject().put("order_no", orderNo)
        // Success here means envelope code 0; the data field is ignored.
        request(base, token, "POST", "/v1/member/orders/mock-pay", body, { onSuccess() }, onError)
    }

    fun submitFeedback(
        base: String,
        token: String?,
        word: String,
        issueType: String,
        comment: String,
        onSuccess: () -> Unit,
        onError: (Int, String) -> Unit,
    ) {
        val body = JSONObject()
            .put("word", word)
            .put("issue_type", issueType)
            .put("comment", comment)
        request(base, token, "POST", "/v1/feedback/dict", body, { onSuccess() }, onError)
    }

    private fun request(
        base: String,
        token: String?,
        method: String,
        path: String,
        body: JSONObject?,
        onSuccess: (Any?) -> Unit,
        onError: (Int, String) -> Unit,
    ) {
        // One new daemon thread per call, with no pooling, cancellation or retry.
        thread(isDaemon = true, name = "qp-member") {
            val outcome = runCatching {
                // Trailing slashes are trimmed from base, so a base ending in "/" plus
                // "/v1/member/info" still has a single slash.
                val conn = URL(base.trimEnd('/') + path).openConnection() as HttpURLConnection
                try {
                    conn.apply {
                        requestMethod = method
                        connectTimeout = 8_000
                        readTimeout = 15_000
                        if (!token.isNullOrEmpty()) {
                            setRequestProperty("Authorization", "Bearer $token")
                        }
                        if (body != null) {
                            doOutput = true
                            setRequestProperty("Content-Type", "application/json")
                            // Writing the body sends the request, so the headers above must
                            // already be set by this point.
                            outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                        }
                    }
                    val code = conn.responseCode
                    // Non-2xx replies are read from errorStream, which can be null; the text then
                    // becomes empty.
                    val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                    val text = stream?.bufferedReader(Charsets.UTF_8)?.readText().orEmpty()
                    // An empty or non-JSON body throws here, and runCatching turns that into the
                    // -1 network-error path, even for an HTTP error status.
                    val resp = JSONObject(text)
                    // The Triple packs HTTP status, the envelope's code and msg, and the raw data;
                    // a missing code becomes -1 and so counts as failure.
                    Triple(code, resp.optInt("code", -1) to resp.optString("msg", ""), resp.opt("data"))
                } finally {
                    conn.disconnect()
                }
            }
            main.post {
                outcome.fold(
                    onSuccess = { (code, errMsg, data) ->
                        val (rc, msg) = errMsg
                        if (rc == 0) onSuccess(data) else {
                            // A 401 status replaces the server message with a fixed
                            // session-expired text; other failures report the HTTP status, not the
                            // envelope code.
                            if (code == 401) {
                                onError(401, "登录已过期，请重新登录")
                            } else {
                                onError(code, msg.ifEmpty { "请求失败" })
                            }
                        }
                    },
                    onFailure = { t -> onError(-1, "网络异常：${t.message ?: "无法连接服务器"}") },
                )
            }
        }
    }
}
