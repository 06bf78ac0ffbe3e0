/*
 * Runs a captcha-plus-SMS login against a remote server: getCaptcha fetches a question, sendSms
 * submits the phone with the captcha answer, and login exchanges the SMS code for tokens. Every
 * public call funnels through request, which does the HTTP work on a new daemon thread. It parses
 * the reply as a {code, msg, data} envelope and posts the outcome to the main looper. Callers get
 * either onSuccess or onError on the main thread, not both.
 */
package input.jp.app.data

import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * 远端验证码登录接口：安全验证题 + 短信验证码。
 * 直接用 HttpURLConnection + org.json，零第三方依赖。所有网络在后台线程，回调切回主线程。
 */
object AuthApi {
    /**
     * Handler bound to the main looper; request posts every result through it, so callbacks can
     * touch UI directly.
     */
    private val main = Handler(Looper.getMainLooper())

    data class CaptchaResult(val captchaId: String, val question: String)
    /**
     * debugCode is null when the server omits debug_code or sends it empty.
     */
    data class SmsResult(val debugCode: String?)
    data class LoginResult(val accessToken: String, val refreshToken: String)

    /** 取安全验证题。 */
    fun getCaptcha(base: String, onSuccess: (CaptchaResult) -> Unit, onError: (String) -> Unit) {
        request(base, "/v1/auth/captcha", "GET", null, onError) { data ->
            val id = data?.optString("captcha_id").orEmpty()
            val q = data?.optString("question").orEmpty()
            // A missing captcha_id counts as failure even inside a code 0 envelope, since the id
            // is what sendSms must send back.
            if (id.isEmpty()) onError("") else onSuccess(CaptchaResult(id, q))
        }
    }

    /** 向目标手机发验证码（带上安全验证题的答案）。 */
    fun sendSms(
        base: String, phone: String, captchaId: String, captchaAnswer: String,
        onSuccess: (SmsResult) -> Unit, onError: (String) -> Unit,
    ) {
        // kind is fixed to login, and the captcha id and answer travel in the same body as the
        // phone.
        val body = JSONObject().put("phone", phone).put("kind", "login")
            .put("captcha_id", captchaId).put("captcha_answer", captchaAnswer)
        post(base, "/v1/auth/sms", body, onError) { data ->
            onSuccess(SmsResult(data?.optString("debug_code")?.takeIf { it.isNotEmpty() }))
        }
    }

    /** 用验证码登录。 */
    fun login(
        base: String, phone: String, code: String,
        onSuccess: (LoginResult) -> Unit, onError: (String) -> Unit,
    ) {
        val body = JSONObject().put("phone", phone).put("code", code)
        post(base, "/v1/auth/login", body, onError) { data -> parseTokens(data, onSuccess, onError) }
    }

    private fun parseTokens(
        data: JSONObject?, onSuccess: (LoginResult) -> Unit, onError: (String) -> Unit,
    ) {
        val access = data?.optString("access_token").orEmpty()
        val refresh = data?.optString("refresh_token").orEmpty()
        // Only access_token is required; an absent refresh_token still yields a LoginResult with
        // an empty refreshToken.
        if (access.isEmpty()) onError("") else onSuccess(LoginResult(access, refresh))
    }

    private fun post(
        base: String, path: String, body: JSONObject, onError: (String) -> Unit, onData: (JSONObject?) -> Unit,
    ) {
        request(base, path, "POST", body, onError, onData)
    }

    /** 统一请求：校验 {code,data} 标准壳，把 data 或错误信息切回主线程回调。 */
    private fun request(
        base: String, path: String, method: String, body: JSONObject?,
        onError: (String) -> Unit, onData: (JSONObject?) -> Unit,
    ) {
        // One new daemon thread per call, with no pooling or cancellation; being a daemon, it does
        // not keep the process alive.
        thread(isDaemon = true, name = "qp-auth") {
            // runCatching turns connection errors, timeouts and JSON parse failures into a
            // Failure, which later becomes onError with the exception message.
            val result = runCatching {
                val conn = URL(base.trimEnd(*charArrayOf()) + path).openConnection() as HttpURLConnection
                try {
                    conn.apply {
                        requestMethod = method
                        connectTimeout = 8000
                        readTimeout = 8000
                        if (body != null) {
                            doOutput = true
                            setRequestProperty("Content-Type", "application/json")
                            // The body is written before responseCode is read, because reading the
                            // code is what completes the request.
                            outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                        }
                    }
                    val code = conn.responseCode
                    // Non-2xx replies are still read from errorStream and parsed, so a server
                    // error envelope's msg reaches onError; a null errorStream gives empty text,
                    // which JSONObject rejects.
                    val s = if (code in 200..299) conn.inputStream else conn.errorStream
                    val text = s?.let { InputStreamReader(it, Charsets.UTF_8).buffered().readText() }.orEmpty()
                    JSONObject(text)
                } finally {
                    // disconnect runs even when writing, reading or parsing throws.
                    conn.disconnect()
                }
            }
            main.post {
                // Success needs code exactly 0, and a missing code defaults to -1; for example
                // {code:0,data:{...}} calls onData with data, while {code:40001,msg:"bad"} calls
                // onError("bad").
                result.fold(
                    onSuccess = { env ->
                        if (env.optInt("code", -1) == 0) onData(env.optJSONObject("data"))
                        else onError(env.optString("msg", ""))
                    },
                    onFailure = { onError("" + (it.message ?: "无法连接服务器")) },
                )
            }
        }
    }
}
