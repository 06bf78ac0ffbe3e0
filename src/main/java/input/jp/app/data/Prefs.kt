/*
 * Keeps the keyboard's settings and small pieces of app state in one private SharedPreferences
 * file. Each key is exposed as a property whose getter reads with a built-in default and whose
 * setter writes with apply(). inputConfig() turns the fuzzy-pinyin and correction flags into an
 * engine InputConfig, and the ERP address is kept in step with ErpApi. Structured values are
 * stored as strings: dictionary versions as a JSON object, query history and phrases as JSON
 * arrays, and the learned user dictionary as tab-separated lines.
 */
package input.jp.app.data

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import com.zenvatix.engine.CorrectionLevel
import com.zenvatix.engine.InputConfig
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every instance opens the same named file through the application context, so all instances share
 * one store. Constructing an instance also pushes the stored ERP base into ErpApi.
 */
class Prefs(context: Context) {
    private val app = context.applicationContext
    private val sp = app.getSharedPreferences("zenvatix_ime", Context.MODE_PRIVATE)

    var hapticEnabled: Boolean
        get() = sp.getBoolean("haptic", true)
        set(v) = sp.edit().putBoolean("haptic", v).apply()

    /** 九宫格键盘开关（默认关） */
    var nineKeyEnabled: Boolean
        get() = sp.getBoolean("nine_key", false)
        set(v) = sp.edit().putBoolean("nine_key", v).apply()

    /** T9 音节选择面板（九宫按键模式下）默认开 */
    var t9SyllablePanelEnabled: Boolean
        get() = sp.getBoolean("t9_syllable_panel", true)
        set(v) = sp.edit().putBoolean("t9_syllable_panel", v).apply()

    // 拼音模糊音总开关（默认开）
    var fuzzyEnabled: Boolean
        get() = sp.getBoolean("fuzzy_enabled", true)
        set(v) = sp.edit().putBoolean("fuzzy_enabled", v).apply()

    /** 卷舌 z↔zh / c↔ch / s↔sh（默认开） */
    var fuzzyRetroflex: Boolean
        get() = sp.getBoolean("fuzzy_retroflex", true)
        set(v) = sp.edit().putBoolean("fuzzy_retroflex", v).apply()

    /** 前后鼻音 an↔ang / en↔eng（默认开） */
    var fuzzyNasal: Boolean
        get() = sp.getBoolean("fuzzy_nasal", true)
        set(v) = sp.edit().putBoolean("fuzzy_nasal", v).apply()

    /** n↔l / f↔h（默认关） */
    var fuzzyNL: Boolean
        get() = sp.getBoolean("fuzzy_nl", false)
        set(v) = sp.edit().putBoolean("fuzzy_nl", v).apply()
    /**
     * Defaults to false. It is stored under its own key, separate from fuzzyNL, and passed to
     * InputConfig as its own flag.
     */
    var fuzzyFH: Boolean
        get() = sp.getBoolean("fuzzy_fh", false)
        set(v) = sp.edit().putBoolean("fuzzy_fh", v).apply()

    /** 行业场景词库（默认关） */
    var industryScene: Boolean
        get() = sp.getBoolean("industry_scene", false)
        set(v) = sp.edit().putBoolean("industry_scene", v).apply()

    /** j/q/x 模糊（默认关） */
    var fuzzyJqx: Boolean
        get() = sp.getBoolean("fuzzy_jqx", false)
        set(v) = sp.edit().putBoolean("fuzzy_jqx", v).apply()

    /** l↔r 模糊（默认关） */
    var fuzzyRL: Boolean
        get() = sp.getBoolean("fuzzy_rl", false)
        set(v) = sp.edit().putBoolean("fuzzy_rl", v).apply()

    /** 零声母模糊（默认关） */
    var fuzzyZeroInitial: Boolean
        get() = sp.getBoolean("fuzzy_zero", false)
        set(v) = sp.edit().putBoolean("fuzzy_zero", v).apply()

    /** 错别字纠正总开关（默认开） */
    var correctionEnabled: Boolean
        get() = sp.getBoolean("correction_enabled", true)
        set(v) = sp.edit().putBoolean("correction_enabled", v).apply()

    /** 纠正力度 "weak" / "medium" / "strong"，默认 medium */
    var correctionLevel: String
        get() = sp.getString("correction_level", "medium") ?: "medium"
        set(v) = sp.edit().putString("correction_level", v).apply()

    /** 由设置构建引擎配置 */
    fun inputConfig(): InputConfig = InputConfig(
        fuzzyEnabled = fuzzyEnabled,
        fuzzyRetroflex = fuzzyRetroflex,
        fuzzyNasal = fuzzyNasal,
        fuzzyNL = fuzzyNL,
        fuzzyFH = fuzzyFH,
        fuzzyJqx = fuzzyJqx,
        fuzzyRL = fuzzyRL,
        fuzzyZeroInitial = fuzzyZeroInitial,
        correctionEnabled = correctionEnabled,
        correctionLevel = if (correctionLevel == "weak") CorrectionLevel.WEAK
                          else if (correctionLevel == "strong") CorrectionLevel.STRONG else CorrectionLevel.MEDIUM,
        sceneIndustryBoost = if (industryScene) InputConfig.SCENE_INDUSTRY_BOOST else 0,
    )

    /** 后台地址 */
    var serverBase: String
        get() = sp.getString("server_base", "https://server.example") ?: "https://server.example"
        set(v) = sp.edit().putString("server_base", v).apply()
    /** ERP 服务地址（ErpApi 随之切换） */
    var erpBase: String
        get() = sp.getString("erp_base", "https://erp.example") ?: "https://erp.example"
        set(v) { sp.edit().putString("erp_base", v).apply(); ErpApi.base = v }
    /**
     * Runs on every construction, so ErpApi points at the stored or default ERP base before
     * callers use it. After that, the erpBase setter keeps the two in step.
     */
    init { ErpApi.base = erpBase }

    // ─── 账号登录 ───
    var userPhone: String?
        get() = sp.getString("user_phone", null)
        set(v) = sp.edit().putString("user_phone", v).apply()
    /**
     * Assigning null passes null to putString, which SharedPreferences treats as removing the key.
     */
    var accessToken: String?
        get() = sp.getString("access_token", null)
        set(v) = sp.edit().putString("access_token", v).apply()
    var refreshToken: String?
        get() = sp.getString("refresh_token", null)
        set(v) = sp.edit().putString("refresh_token", v).apply()
    /**
     * Needs both a non-empty access token and a non-empty phone. A token alone reads as logged
     * out, and the refresh token is not checked.
     */
    val loggedIn: Boolean get() = !accessToken.isNullOrEmpty() && !userPhone.isNullOrEmpty()
    /**
     * Same value as loggedIn, so callers can use either name.
     */
    val isLoggedIn: Boolean get() = loggedIn
    /** 登录页打开方式（"register"/"login"）与登录后返回处 */
    var authRedirect: String?
        get() = sp.getString("auth_redirect", null)
        set(v) = sp.edit().putString("auth_redirect", v).apply()
    var appRedirectAfterLogin: String?
        get() = sp.getString("app_redirect_after_login", null)
        set(v) = sp.edit().putString("app_redirect_after_login", v).apply()

    /** 稳定 deviceId（ANDROID_ID，缺则持久化随机 UUID） */
    val deviceId: String get() {
        // Once an id has been stored and is non-empty, it is returned as is, so the id stays fixed
        // after the first call.
        sp.getString("device_id", null)?.takeIf { it.isNotEmpty() }?.let { return it }
        val aid = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
        // Falls back to a random UUID when ANDROID_ID is null or blank.
        val id = if (!aid.isNullOrBlank()) aid else UUID.randomUUID().toString()
        // Persisting the id keeps the fallback UUID from being regenerated on the next read.
        sp.edit().putString("device_id", id).apply()
        return id
    }

    // ─── 词库热更版本记录 ───
    /** 词库名→当前版本 */
    fun dictVersions(): Map<String, Int> {
        // A missing key reads as an empty JSON object, so a fresh install gives an empty map.
        val s = sp.getString("dict_versions", "{}") ?: "{}"
        return runCatching {
            // optInt gives 0 for a non-numeric value, and a string that fails to parse gives an
            // empty map. For example, {"base":3} becomes base=3.
            val o = JSONObject(s); o.keys().asSequence().associateWith { o.optInt(it, 0) }
        }.getOrDefault(emptyMap())
    }
    /**
     * Replaces the whole stored object, so names absent from map are dropped rather than merged.
     */
    fun setDictVersions(map: Map<String, Int>) {
        val o = JSONObject(); map.forEach { (k, ver) -> o.put(k, ver) }
        sp.edit().putString("dict_versions", o.toString()).apply()
    }
    /** 词库代际戳（热更后递增） */
    var dictGeneration: Long
        get() = sp.getLong("dict_generation", 0L)
        set(v) = sp.edit().putLong("dict_generation", v).apply()
    /**
     * Reads the current value (0 if never set) and stores it plus one, so 4 becomes 5.
     */
    fun bumpDictGeneration() { dictGeneration += 1 }

    /** 应用内更新：上次检查时间戳（ms）*/
    var lastAppUpdateCheckAt: Long
        get() = sp.getLong("last_app_update_check_at", 0L)
        set(v) = sp.edit().putLong("last_app_update_check_at", v).apply()
    /** 上次检查时的 verCode */
    var lastAppUpdateCheckVerCode: Long
        get() = sp.getLong("last_app_update_check_ver_code", 0L)
        set(v) = sp.edit().putLong("last_app_update_check_ver_code", v).apply()
    /** 一次提交时间戳与 verCode */
    fun markAppUpdateChecked(verCode: Long, at: Long) =
        sp.edit().putLong("last_app_update_check_at", at)
            .putLong("last_app_update_check_ver_code", verCode).apply()
    /** 应用内更新：用户忽略的版本号 */
    var dismissedAppVerCode: Int
        get() = sp.getInt("dismissed_app_ver_code", 0)
        set(v) = sp.edit().putInt("dismissed_app_ver_code", v).apply()

    // ─── 隐私同意 ───
    /** 是否已阅读并同意用户协议 + 隐私政策 */
    var legalAgreed: Boolean
        get() = sp.getBoolean("legal_agreed", false)
        set(v) = sp.edit().putBoolean("legal_agreed", v).apply()

    /**
     * Removes only the account keys. ERP binding, device id, redirects, history and settings stay.
     */
    fun logout() {
        sp.edit().remove("user_phone").remove("access_token").remove("refresh_token").apply()
    }

    // ─── ERP 绑定 ───
    var erpPhone: String?
        get() = sp.getString("erp_phone", null)
        set(v) = sp.edit().putString("erp_phone", v).apply()
    /**
     * The JVM name erpPhoneOrNull keeps this function from clashing with the getErpPhone getter
     * generated for the property.
     */
    @JvmName("erpPhoneOrNull") fun getErpPhone(): String? = erpPhone
    /** 已建立 ERP 会话（手机号、token、门店齐全）*/
    val erpBound: Boolean get() = erpSession() != null
    /**
     * Phone, access token and store id must all exist and be non-empty, or the result is null and
     * erpBound is false. The refresh token is optional and becomes "" when missing.
     */
    fun erpSession(): ErpApi.Session? {
        val phone = sp.getString("erp_phone", null) ?: return null
        val at = sp.getString("erp_access_token", null) ?: return null
        val store = sp.getString("erp_store_id", null) ?: return null
        if (phone.isEmpty() || at.isEmpty() || store.isEmpty()) return null
        return ErpApi.Session(phone, at, sp.getString("erp_refresh_token", "") ?: "", store)
    }
    /** 保存会话并清除已存口令 */
    fun saveErpSession(s: ErpApi.Session) {
        // All four fields go into one editor, so they are applied together, and erp_password is
        // removed in the same batch.
        sp.edit().putString("erp_phone", s.phone)
            .putString("erp_access_token", s.accessToken)
            .putString("erp_refresh_token", s.refreshToken)
            .putString("erp_store_id", s.storeId)
            .remove("erp_password").apply()
    }
    /** 清除 ERP 绑定（手机号/口令/会话）*/
    fun clearErpBinding() {
        // Removes every ERP key, so erpSession() returns null afterwards.
        sp.edit().remove("erp_phone").remove("erp_password").remove("erp_access_token")
            .remove("erp_refresh_token").remove("erp_store_id")
            .apply()
    }

    // ─── 查询历史（本地，最多 10 条）───
    fun queryHistory(kind: String): List<String> {
        // Each kind has its own key, "query_history_" followed by kind. A missing key gives an
        // empty list.
        val raw = sp.getString("query_history_$kind", null) ?: return emptyList()
        // Any failure while parsing gives an empty list instead of an exception.
        return runCatching { JSONArray(raw).let { a -> (0 until a.length()).map { a.getString(it) } } }.getOrElse { emptyList() }
    }
    fun addQueryHistory(kind: String, value: String) {
        // Keeps the newest entry first, without duplicates, and at most 10 entries. For example,
        // adding B to [A,B,C] gives [B,A,C], and an 11th distinct value drops the oldest.
        val list = (listOf(value) + queryHistory(kind).filter { it != value }).take(10)
        val arr = JSONArray(); list.forEach { arr.put(it) }
        sp.edit().putString("query_history_$kind", arr.toString()).apply()
    }
    fun clearQueryHistory(kind: String) { sp.edit().remove("query_history_$kind").apply() }

    // ─── 拍照识别 OCR 结果接力：结果落这里，键盘下次显示时取出 ───
    fun setOcrResult(vin: String) {
        // Stores the time alongside the value so consumeOcrResult can check its age.
        sp.edit().putString("ocr_result_vin", vin)
            .putLong("ocr_result_at", System.currentTimeMillis()).apply()
    }
    /** 待显示最近照片的标记 */
    var pendingRecentPhotos: Boolean
        get() = sp.getBoolean("pending_recent_photos", false)
        set(v) = sp.edit().putBoolean("pending_recent_photos", v).apply()
    /** 取出并清除标记 */
    fun consumePendingRecentPhotos(): Boolean {
        // Returns true once per setting of the flag; the flag is cleared before returning, so a
        // second call gets false.
        if (!pendingRecentPhotos) return false
        pendingRecentPhotos = false
        return true
    }
    /** 取出并清除；超 5 分钟视为过期丢弃 */
    fun consumeOcrResult(): String? {
        // With no stored value, returns null and leaves the timestamp untouched.
        val v = sp.getString("ocr_result_vin", null) ?: return null
        val at = sp.getLong("ocr_result_at", 0L)
        // Both keys are removed before the age check, so an expired result is discarded and cannot
        // be read again.
        sp.edit().remove("ocr_result_vin").remove("ocr_result_at").apply()
        // The window is 300,000 ms. A result stored 299,000 ms ago is returned, while one stored
        // 301,000 ms ago gives null. A missing timestamp reads as 0, which also gives null.
        return if (System.currentTimeMillis() - at <= 5 * 60_000L) v else null
    }

    // ─── 快捷短语 ───
    fun phrases(): List<String> {
        // Returns DEFAULT_PHRASES until a list is saved. After an empty list is saved, it returns
        // that empty list, not the defaults.
        val raw = sp.getString("phrases", null) ?: return DEFAULT_PHRASES
        // Unparseable JSON falls back to the defaults.
        return runCatching { JSONArray(raw).let { a -> (0 until a.length()).map { a.getString(it) } } }
            .getOrDefault(DEFAULT_PHRASES)
    }
    /**
     * Saving replaces the whole list and keeps its order.
     */
    fun savePhrases(list: List<String>) {
        val a = JSONArray(); list.forEach { a.put(it) }
        sp.edit().putString("phrases", a.toString()).apply()
    }

    // ─── 用户学习词库持久化 ───
    // 词频 counts、组合词 compounds、上一词→下一词次数 follows。
    // 按行存储，字段以制表符分隔。
    fun saveUserDict(
        counts: Map<String, Int>,
        compounds: Map<String, String>,
        follows: Map<String, Map<String, Int>> = emptyMap(),
    ) {
        // Writes one "key<TAB>value" line per entry, with no trailing newline.
        val c = counts.entries.joinToString("\n") { "${it.key}\t${it.value}" }
        val p = compounds.entries.joinToString("\n") { "${it.key}\t${it.value}" }
        // Flattens the nested map into "prev<TAB>word<TAB>count" lines. Each line ends in a
        // newline, so the last line read back is empty and fails the field-count check.
        val f = buildString {
            follows.forEach { (prev, inner) ->
                inner.forEach { (w, n) -> append("$prev\t$w\t$n\n") }
            }
        }
        // One editor replaces all three keys together, so earlier contents are overwritten.
        sp.edit().putString("ud_counts", c).putString("ud_compounds", p).putString("ud_follows", f).apply()
    }

    /**
     * Skips lines that do not split into exactly two fields. A non-numeric count becomes 0, so
     * "abc<TAB>x" gives abc=0. For duplicate keys, the later line wins.
     */
    fun loadUserDictCounts(): Map<String, Int> {
        val raw = sp.getString("ud_counts", "") ?: ""
        return raw.lineSequence().mapNotNull { line ->
            val parts = line.split("\t")
            if (parts.size == 2) parts[0] to (parts[1].toIntOrNull() ?: 0) else null
        }.toMap()
    }

    /**
     * Uses the same two-field rule; lines that do not match, including an empty store, give no
     * entries.
     */
    fun loadUserDictCompounds(): Map<String, String> {
        val raw = sp.getString("ud_compounds", "") ?: ""
        return raw.lineSequence().mapNotNull { line ->
            val parts = line.split("\t")
            if (parts.size == 2) parts[0] to parts[1] else null
        }.toMap()
    }

    /**
     * Rebuilds the nested map from three-field lines only.
     */
    fun loadUserDictFollows(): Map<String, Map<String, Int>> {
        val map = HashMap<String, MutableMap<String, Int>>()
        val raw = sp.getString("ud_follows", "") ?: ""
        raw.lineSequence().forEach { line ->
            val parts = line.split("\t")
            if (parts.size == 3) {
                // Unlike the count loader, a non-numeric count here skips the whole line.
                val n = parts[2].toIntOrNull() ?: return@forEach
                // Creates the inner map on the first line for a given prev. For a repeated prev
                // and word pair, the later line wins.
                map.getOrPut(parts[0]) { HashMap() }[parts[1]] = n
            }
        }
        return map
    }

    companion object {
        /**
         * Shown by phrases() until the user saves their own list.
         */
        val DEFAULT_PHRASES = listOf(
            "您好，需要什么配件？发一下车架号或配件图片。",
            "麻烦发一下车架号（VIN），帮您精确匹配。",
            "有原厂件、品牌件、拆车件三种，需要哪种？",
            "这个有现货，今天可以发货。",
            "这个需要调货，明天到，可以等吗？",
            "含税含运费，这个价格已经是底价了。",
            "质保一年，质量问题包退换。",
            "发物流到付可以吗？发哪个物流站？",
            "收到货验一下，有问题随时联系我。",
            "在的，稍等，马上给您报价。",
        )
    }
}
