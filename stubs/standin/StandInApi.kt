/*
 * Answers each HTTP exchange from in-memory maps and classpath tables: handle wraps route's result
 * in the reply envelope, turns a Refuse into its own status and any other exception into 500,
 * while routes that stream bytes or pages send the reply themselves and return null so handle
 * sends nothing more. Bearer tokens resolve to a phone and then to a User, whose counters today()
 * resets on a new day. Every query route runs inside charged, which checks the quota before and
 * after the work and counts only a query that finishes. Packs and the release exist only after
 * publishDict or publishRelease is called, and the ERP stock file is read again for each stock
 * query.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Server stand-in, the endpoints (see [StandInServer]): every reply is the envelope
 * `{code, msg, data}`; code 0 is success, otherwise code = HTTP status. Unknown bearer tokens get
 * HTTP 401. Data files (WMI table, parts catalogue, ERP stores and stock) are in stubs/standin/data.
 */
internal class StandInApi {
    private class Refuse(val status: Int, override val message: String) : Exception(message)

    class User(val phone: String) {
        var freeUsed = 0; var todayUsed = 0; var voiceToday = 0; var day = ""
        var planId = ""; var planName = ""; var dailyLimit = 0; var expiresAt = 0L
        val isMember get() = expiresAt > System.currentTimeMillis()
        fun today() = LocalDate.now().toString().let { if (it != day) { day = it; todayUsed = 0; voiceToday = 0 } }
    }
    private class Plan(val id: String, val name: String, val priceFen: Int, val dailyLimit: Int, val days: Int)
    private class Order(val no: String, val phone: String, val plan: Plan, var paid: Boolean = false)
    private class Pack(val ver: Int, val bytes: ByteArray, val md5: String)
    private class Release(val verCode: Int, val verName: String, val apk: ByteArray, val changelog: String, val force: Boolean)

    private val rnd = SecureRandom()
    private val users = ConcurrentHashMap<String, User>()
    private val tokens = ConcurrentHashMap<String, String>()          // access token → phone
    private val captchas = ConcurrentHashMap<String, Int>()           // captcha id → answer
    private val smsCodes = ConcurrentHashMap<String, String>()        // phone → code
    private val orders = ConcurrentHashMap<String, Order>()
    private val packs = ConcurrentHashMap<String, Pack>()
    @Volatile private var release: Release? = null
    val feedback = ArrayList<JSONObject>()
    private val erpCodes = ConcurrentHashMap<String, Pair<String, String>>()  // validate id → (phone, code)
    private val erpTokens = ConcurrentHashMap<String, String>()               // ERP token → store id
    private val erpSent = ConcurrentHashMap<String, String>()                 // phone → last code sent

    private val plans = listOf(Plan("month", "月度会员", 2990, 200, 30), Plan("year", "年度会员", 19900, 500, 365))
    private fun table(name: String): List<List<String>> =
        javaClass.getResourceAsStream("/standin/data/$name")!!.bufferedReader().readLines()
            .filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split('\t') }
    private val wmi by lazy { table("wmi.tsv").associate { it[0] to it } }
    private val parts by lazy { table("parts.tsv") }              // part_number, name, brand, group_id, price, models
    private val erpStores by lazy { table("erp_stores.tsv").associate { it[1] to it[0] } }   // phone → store id

    fun handle(ex: HttpExchange) {
        val r = try { JSONObject().put("code", 0).put("msg", "ok").put("data", route(ex) ?: return) }
        catch (e: Refuse) { JSONObject().put("code", e.status).put("msg", e.message) }
        catch (e: Exception) { JSONObject().put("code", 500).put("msg", e.toString()) }
        reply(ex, if (r.optInt("code") == 0) 200 else r.optInt("code"), r.toString().toByteArray(), "application/json; charset=utf-8")
    }

    private fun reply(ex: HttpExchange, status: Int, body: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    /** Returns the reply's data, or null when the reply was already sent (files, pages). */
    private fun route(ex: HttpExchange): Any? {
        val path = ex.requestURI.path
        val q = StandInServer.query(ex)
        val m = ex.requestMethod
        fun body() = ex.requestBody.readBytes().let { if (it.isEmpty()) JSONObject() else JSONObject(String(it, Charsets.UTF_8)) }
        return when {
            m == "GET" && path == "/v1/auth/captcha" -> {
                val a = rnd.nextInt(20) + 1; val b = rnd.nextInt(20) + 1; val id = UUID.randomUUID().toString()
                captchas[id] = a + b
                JSONObject().put("captcha_id", id).put("question", "$a + $b = ?")
            }
            m == "POST" && path == "/v1/auth/sms" -> body().let { b ->
                val phone = phone(b.optString("phone"))
                // A captcha answers once, right or wrong.
                val answer = captchas.remove(b.optString("captcha_id")) ?: throw Refuse(400, "安全验证已失效，请刷新")
                if (b.optString("captcha_answer").trim() != answer.toString()) throw Refuse(400, "安全验证答案错误")
                val code = String.format("%06d", rnd.nextInt(1_000_000))
                smsCodes[phone] = code
                JSONObject().put("debug_code", code)
            }
            m == "POST" && path == "/v1/auth/login" -> body().let { b ->
                val phone = phone(b.optString("phone"))
                val code = b.optString("code")
                val ok = (phone == REVIEW_PHONE && code == REVIEW_CODE) || (code.isNotEmpty() && smsCodes[phone] == code)
                if (!ok) throw Refuse(400, "验证码错误或已过期")
                smsCodes.remove(phone)
                val (at, rt) = issueTokens(phone)
                JSONObject().put("access_token", at).put("refresh_token", rt)
            }
            m == "GET" && path == "/v1/query/vin/decode" -> charged(ex) { vinDecode(q["vin"].orEmpty()) }
            m == "GET" && path == "/v1/query/oe/search" -> charged(ex) {
                val key = norm(q["query_part_number"].orEmpty())
                if (key.length < 3) throw Refuse(400, "请输入至少 3 位配件号")
                val fuzzy = q["query_match_type"] == "fuzzy"
                JSONArray(parts.filter { if (fuzzy) norm(it[0]).contains(key) else norm(it[0]) == key }.map { part(it) })
            }
            m == "GET" && path == "/v1/query/oe/interchange" -> charged(ex) {
                val pn = norm(q["part_number"].orEmpty())
                JSONArray(group(q["group_id"].orEmpty()).filter { norm(it[0]) != pn }.map { p ->
                    part(p).put("interchange_type", if (p[2] == group(q["group_id"].orEmpty()).first()[2]) "原厂互换" else "品牌互换")
                })
            }
            m == "GET" && path == "/v1/query/oe/modellist" -> charged(ex) {
                JSONArray(group(q["group_id"].orEmpty()).flatMap { it[5].split(';') }.distinct().map { mdl ->
                    JSONObject().put("model_name_zh", mdl.substringBeforeLast(' ')).put("year", mdl.substringAfterLast(' '))
                })
            }
            m == "POST" && path == "/v1/query/vin/ocr" -> charged(ex) { JSONObject().put("vin", ocr(multipartFile(ex))) }
            m == "GET" && path == "/v1/member/info" -> user(ex).let { u ->
                synchronized(u) {
                    u.today()
                    val free = StandInServer.freeTotal
                    JSONObject().put("free_total", free).put("free_used", u.freeUsed)
                        .put("free_remaining", maxOf(0, free - u.freeUsed)).put("is_member", u.isMember)
                        .put("plan_id", if (u.isMember) u.planId else "").put("plan_name", if (u.isMember) u.planName else "")
                        .put("daily_limit", if (u.isMember) u.dailyLimit else 0).put("today_used", u.todayUsed)
                        .put("today_remaining", if (u.isMember) maxOf(0, u.dailyLimit - u.todayUsed) else 0)
                        .put("expires_at", if (u.isMember) SimpleDateFormat("yyyy-MM-dd").format(Date(u.expiresAt)) else "")
                }
            }
            m == "GET" && path == "/v1/member/plans" -> JSONObject().put("plans", JSONArray(plans.map {
                JSONObject().put("id", it.id).put("name", it.name).put("price_fen", it.priceFen)
                    .put("daily_limit", it.dailyLimit).put("duration_days", it.days)
            }))
            m == "POST" && path == "/v1/member/orders" -> {
                val u = user(ex); val b = body()
                val plan = plans.find { it.id == b.optString("plan_id") } ?: throw Refuse(400, "套餐不存在")
                val no = "QP" + System.currentTimeMillis() + rnd.nextInt(1000)
                orders[no] = Order(no, u.phone, plan)
                val pay = JSONObject().put("appid", "wx_standin").put("partnerid", "standin").put("prepayid", "prepay_$no")
                    .put("package", "Sign=WXPay").put("noncestr", UUID.randomUUID().toString().replace("-", ""))
                    .put("timestamp", (System.currentTimeMillis() / 1000).toString())
                pay.put("sign", md5(pay.toString().toByteArray()).uppercase())
                JSONObject().put("order_no", no).put("channel", b.optString("channel", "wechat"))
                    .put("mock", StandInServer.mockPayEnabled).put("pay_params", pay)
            }
            m == "POST" && path == "/v1/member/orders/confirm" -> {
                val o = order(user(ex), body())
                JSONObject().put("order_no", o.no).put("paid", o.paid)
            }
            m == "POST" && path == "/v1/member/orders/mock-pay" -> {
                val u = user(ex); val o = order(u, body())
                if (!StandInServer.mockPayEnabled) throw Refuse(403, "未开启模拟支付")
                synchronized(u) {
                    if (!o.paid) {
                        o.paid = true
                        u.expiresAt = maxOf(u.expiresAt, System.currentTimeMillis()) + TimeUnit.DAYS.toMillis(o.plan.days.toLong())
                        u.planId = o.plan.id; u.planName = o.plan.name; u.dailyLimit = o.plan.dailyLimit
                    }
                }
                JSONObject().put("order_no", o.no).put("paid", true)
            }
            m == "POST" && path == "/v1/feedback/dict" -> {
                // Anonymous feedback is welcome; a token, when sent, must be a known one.
                val phone = ex.requestHeaders.getFirst("Authorization")?.let { user(ex).phone }
                val b = body()
                if (b.optString("word").isBlank()) throw Refuse(400, "请填写词条")
                val n = synchronized(feedback) { feedback.add(b.put("phone", phone ?: "")); feedback.size }
                JSONObject().put("id", n).put("count", n)
            }
            m == "GET" && path == "/v1/dict/manifest" -> JSONObject().put("dicts", JSONArray(packs.entries.sortedBy { it.key }.map { (id, p) ->
                JSONObject().put("id", id).put("latest_ver", p.ver).put("size", p.bytes.size).put("md5", p.md5)
                    .put("cdn_url", "/dict/packs/$id/${p.ver}.qpd")
            }))
            m == "GET" && path.startsWith("/dict/packs/") -> {
                val (id, ver) = path.removePrefix("/dict/packs/").removeSuffix(".qpd").split('/').let { it[0] to it.getOrNull(1) }
                val p = packs[id]?.takeIf { it.ver.toString() == ver } ?: throw Refuse(404, "词库不存在")
                reply(ex, 200, p.bytes, "application/octet-stream"); null
            }
            m == "GET" && path == "/v1/app/version" -> {
                val have = q["ver_code"]?.toLongOrNull() ?: throw Refuse(400, "缺少 ver_code")
                val r = release
                JSONObject().put("has_update", r != null && r.verCode > have).put("latest_ver_name", r?.verName ?: "")
                    .put("latest_ver_code", r?.verCode ?: 0).put("force_update", r?.force ?: false)
                    .put("changelog", r?.changelog ?: "").put("download_url", r?.let { "/app/apk/${it.verCode}.apk" } ?: "")
                    .put("apk_md5", r?.let { md5(it.apk) } ?: "").put("apk_size", r?.apk?.size ?: 0)
            }
            m == "GET" && path.startsWith("/app/apk/") -> {
                val r = release?.takeIf { path == "/app/apk/${it.verCode}.apk" } ?: throw Refuse(404, "安装包不存在")
                reply(ex, 200, r.apk, "application/vnd.android.package-archive"); null
            }
            m == "GET" && (path == "/privacy" || path == "/user-agreement") -> {
                val title = if (path == "/privacy") "隐私政策" else "用户协议"
                reply(ex, 200, "<!doctype html><meta charset=utf-8><title>$title</title><h1>$title</h1><p>本地服务替身页面。</p>".toByteArray(), "text/html; charset=utf-8"); null
            }
            // ─── ERP server ───
            m == "POST" && path == "/erp/v1/auth/send-code" -> {
                val phone = phone(body().optString("phone"))
                if (phone !in erpStores) throw Refuse(404, "该手机号未开通 ERP 账号")
                val id = UUID.randomUUID().toString(); val code = String.format("%06d", rnd.nextInt(1_000_000))
                erpCodes[id] = phone to code; erpSent[phone] = code
                JSONObject().put("validate_id", id).put("debug_code", code)
            }
            m == "POST" && path == "/erp/v1/auth/login" -> body().let { b ->
                val sent = erpCodes[b.optString("validate_id")]
                if (sent == null || sent.first != b.optString("phone") || sent.second != b.optString("code")) throw Refuse(400, "验证码错误")
                erpCodes.remove(b.optString("validate_id"))
                val at = token(); erpTokens[at] = erpStores.getValue(sent.first)
                JSONObject().put("access_token", at).put("refresh_token", token()).put("store_id", erpStores.getValue(sent.first))
            }
            m == "POST" && path == "/erp/v1/stock/query" -> {
                val store = erpTokens[bearer(ex)] ?: throw Refuse(401, "ERP 登录已过期")
                val want = body().optJSONArray("oes") ?: JSONArray()
                val keys = (0 until want.length()).map { norm(want.optString(it)) }.toSet()
                JSONObject().put("items", JSONArray(table("erp_stock_$store.tsv").filter { norm(it[0]) in keys }.map {
                    JSONObject().put("oe", it[0]).put("name", it[1]).put("quality", it[2]).put("origin", it[3])
                        .put("sale_price", it[4]).put("stock", it[5].toInt())
                }))
            }
            else -> throw Refuse(404, "接口不存在")
        }
    }

    // ─── sign-in, quota ───

    fun issueTokens(phone: String): Pair<String, String> {
        users.getOrPut(phone) { User(phone) }
        val at = token(); tokens[at] = phone
        return at to token()
    }
    private fun token() = UUID.randomUUID().toString().replace("-", "")
    private fun bearer(ex: HttpExchange) = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
    fun erpSmsCode(phone: String): String? = erpSent[phone]
    fun userOf(authorization: String?): User? =
        tokens[authorization.orEmpty().removePrefix("Bearer ").trim()]?.let { users[it] }
    private fun user(ex: HttpExchange) = userOf(ex.requestHeaders.getFirst("Authorization")) ?: throw Refuse(401, "登录已过期")
    private fun phone(p: String) = p.trim().takeIf { Regex("1\\d{10}").matches(it) } ?: throw Refuse(400, "手机号格式不正确")
    private fun order(u: User, b: JSONObject) = orders[b.optString("order_no")]?.takeIf { it.phone == u.phone } ?: throw Refuse(404, "订单不存在")

    /** A query counts against the free quota (or a member's daily limit) only when it succeeds. */
    private fun charged(ex: HttpExchange, work: () -> Any): Any {
        val u = user(ex)
        synchronized(u) { u.today(); check(u) }
        val data = work()
        synchronized(u) { check(u); if (u.isMember) u.todayUsed++ else u.freeUsed++ }
        return data
    }
    private fun check(u: User) {
        if (u.isMember && u.todayUsed >= u.dailyLimit) throw Refuse(429, "今日查询次数已用完")
        if (!u.isMember && u.freeUsed >= StandInServer.freeTotal) throw Refuse(402, "免费查询次数已用完，开通会员后继续查询")
    }
    fun chargeVoice(u: User): Boolean = synchronized(u) {
        u.today()
        if (!u.isMember && u.voiceToday >= StandInServer.voiceFreePerDay) return false
        u.voiceToday++; true
    }

    // ─── VIN ───

    private fun vinDecode(raw: String): JSONObject {
        val vin = raw.trim().uppercase()
        if (!Regex("[A-HJ-NPR-Z0-9]{17}").matches(vin)) throw Refuse(400, "车架号应为 17 位字母数字（不含 I、O、Q）")
        // The check digit is compulsory in China and North America; elsewhere position 9 may be a filler.
        if (vin[0] in "L12345" && checkDigit(vin) != vin[8]) throw Refuse(400, "车架号校验位不符，请核对")
        val w = wmi[vin.take(3)]
        val o = JSONObject().put("vin", vin)
        if (w != null) o.put("brand", w[1]).put("factory", w[2])
        return o.put("model_year", modelYear(vin[9])).put("madeincn", region(vin[0]))
    }

    private fun checkDigit(vin: String): Char {
        val weights = intArrayOf(8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2)
        val sum = vin.indices.sumOf { i ->
            val c = vin[i]
            val v = if (c.isDigit()) c - '0' else "12345678_12345_7_923456789"[c - 'A'] - '0'
            v * weights[i]
        }
        return if (sum % 11 == 10) 'X' else '0' + sum % 11
    }

    private fun modelYear(c: Char): Int {
        val i = "ABCDEFGHJKLMNPRSTVWXY123456789".indexOf(c)
        if (i < 0) return 0
        var y = 1980 + i
        while (y + 30 <= LocalDate.now().year + 1) y += 30
        return y
    }

    private fun region(c: Char) = when (c) {
        in 'A'..'H' -> "非洲"; 'J' -> "日本"; 'K' -> "韩国"; 'L' -> "中国"; 'R' -> "中国台湾"
        'S' -> "英国"; 'T' -> "瑞士/捷克"; 'V' -> "法国/西班牙"; 'W' -> "德国"; 'Y' -> "瑞典/芬兰"; 'Z' -> "意大利"
        '1', '4', '5' -> "美国"; '2' -> "加拿大"; '3' -> "墨西哥"; '6' -> "澳大利亚"; '9' -> "巴西"
        else -> "其他"
    }

    /** Hands the photo to Debian's tesseract; the VIN is the 17-character run it reads (a valid check digit preferred). */
    private fun ocr(jpeg: ByteArray): String {
        val f = File.createTempFile("standin-ocr", ".jpg")
        try {
            f.writeBytes(jpeg)
            val p = ProcessBuilder("tesseract", f.path, "stdout", "--psm", "6").redirectErrorStream(false).start()
            val text = p.inputStream.bufferedReader().readText()
            p.waitFor(60, TimeUnit.SECONDS)
            val runs = text.lines().flatMap { line ->
                val s = line.uppercase().filter { it.isLetterOrDigit() }.replace('O', '0').replace('Q', '0').replace('I', '1')
                (0..s.length - 17).map { s.substring(it, it + 17) }
            }.filter { Regex("[A-HJ-NPR-Z0-9]{17}").matches(it) }
            return runs.firstOrNull { checkDigit(it) == it[8] } ?: runs.firstOrNull() ?: throw Refuse(422, "未识别到车架号")
        } finally { f.delete() }
    }

    private fun multipartFile(ex: HttpExchange): ByteArray {
        val boundary = ex.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "")
        if (boundary.isEmpty()) throw Refuse(400, "需要 multipart 上传")
        val s = String(ex.requestBody.readBytes(), Charsets.ISO_8859_1)
        val part = s.split("--$boundary").firstOrNull { it.contains("filename=") } ?: throw Refuse(400, "缺少图片")
        val bytes = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        if (bytes.isEmpty()) throw Refuse(400, "缺少图片")
        return bytes
    }

    // ─── parts catalogue ───

    private fun norm(s: String) = s.uppercase().filter { it.isLetterOrDigit() }
    private fun group(id: String) = parts.filter { it[3] == id }.ifEmpty { throw Refuse(404, "分组不存在") }
    private fun part(p: List<String>) = JSONObject().put("part_number", p[0]).put("part_name_zh", p[1])
        .put("brand_name_zh", p[2]).put("price", p[4]).put("group_id", p[3])

    // ─── files ───

    fun publishDict(id: String, bytes: ByteArray, md5: String?): Int = synchronized(packs) {
        val ver = (packs[id]?.ver ?: 0) + 1
        packs[id] = Pack(ver, bytes, md5 ?: md5(bytes)); ver
    }
    fun publishRelease(verCode: Int, verName: String, apk: ByteArray, changelog: String, force: Boolean) {
        release = Release(verCode, verName, apk, changelog, force)
    }
    private fun md5(b: ByteArray) = MessageDigest.getInstance("MD5").digest(b).joinToString("") { "%02x".format(it) }

    companion object {
        /** The review test pair that LoginScreen names. */
        const val REVIEW_PHONE = "13000000000"
        const val REVIEW_CODE = "123123"
    }
}
