/*
 * Runs VIN or OE lookups from inside the keyboard. Keys and prefill go through append into the
 * input buffer, and every change calls refresh to redraw the input and its status line. query
 * requires an access token, records history and calls QueryApi; for OE it sends one request per
 * number and waits until all have answered, then withStock optionally adds ERP stock and show
 * builds the cards and the text the 上屏 button commits.
 */
package input.jp.app.ime

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zenvatix.engine.VinValidator
import input.jp.app.data.ErpApi
import input.jp.app.data.Prefs
import input.jp.app.data.QueryApi
import input.jp.app.data.QueryFormat
import java.util.Locale

/**
 * 键盘内的 VIN / OE 查询面板：自带输入键盘（VIN_PANEL / OE_PANEL）与查询历史。
 * VIN：满 17 位查询车型，实时显示校验状态；OE：多个号码用逗号或换行分隔，逐个查询，
 * 已绑定 ERP 时附带本店库存（品质、产地、销售价）。「上屏」一次提交 VIN 或整批 OE 结果。
 */
class QueryPanelView(
    context: Context,
    private val kind: Kind,
    private val prefs: Prefs,
    private val onApply: (String) -> Unit,
    onBack: () -> Unit,
    private val openApp: (String) -> Unit,
    prefill: String? = null,
    autoQuery: Boolean = false,
) : LinearLayout(context) {

    enum class Kind(val title: String) { VIN("VIN 查询"), OE("OE 号查询") }

    private val input = StringBuilder()
    /**
     * Either "vin" or "oe", so the two kinds keep separate histories.
     */
    private val historyKey = kind.name.lowercase(Locale.ROOT)
    private val inputView = TextView(context).apply { textSize = 18f; setPadding(dpx(12f), 0, dpx(12f), 0) }
    private val status = TextView(context).apply { textSize = 13f; setPadding(dpx(12f), 0, dpx(12f), dpx(4f)) }
    private val results = LinearLayout(context).apply { orientation = VERTICAL }
    /** 当前结果的上屏文本；无结果时为 null */
    private var applyText: String? = null
    /**
     * Per-number error messages for the current OE batch, cleared when a new batch starts.
     */
    private val errors = HashMap<String, String>()

    init {
        orientation = VERTICAL
        setBackgroundColor(Color.WHITE)
        addView(panelHeader(context, kind.title, onBack), LayoutParams(LayoutParams.MATCH_PARENT, dpx(44f)))
        val row = LinearLayout(context).apply { orientation = HORIZONTAL }
        row.addView(inputView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        if (kind == Kind.OE) row.addView(textButton(context, "，") { append(",") })
        row.addView(textButton(context, "查询") { query() })
        addView(row)
        addView(status)
        addView(ScrollView(context).apply { addView(results) }, LayoutParams(LayoutParams.MATCH_PARENT, dpx(150f)))
        addView(KeyboardView(context, if (kind == Kind.VIN) KeyboardLayouts.VIN_PANEL else KeyboardLayouts.OE_PANEL) { onKey(it) })
        // Prefill goes through append one character at a time, so VIN filtering and the
        // 17-character cap apply to it too.
        prefill?.forEach { append(it.toString()) }
        refresh()
        // Auto-query only runs when something survived that filtering; otherwise the history list
        // is shown.
        if (autoQuery && input.isNotEmpty()) query() else showHistory()
    }

    private fun onKey(key: Key) {
        when {
            key.type == KeyType.BACKSPACE -> if (input.isNotEmpty()) input.deleteCharAt(input.length - 1)
            key.type != KeyType.CHAR -> return
            // The VIN_CLEAR text empties the input instead of being typed.
            key.text == KeyboardLayouts.VIN_CLEAR -> input.clear()
            else -> append(key.text)
        }
        refresh()
    }

    private fun append(t: String) {
        val c = t.uppercase(Locale.ROOT)
        if (kind == Kind.OE) input.append(c)
        else if (input.length < VinValidator.LENGTH && c.length == 1 && VinValidator.isAllowedChar(c[0])) input.append(c)
        refresh()
    }

    private fun refresh() {
        inputView.text = input.ifEmpty { if (kind == Kind.VIN) "输入 17 位车架号" else "输入 OE 号，多个用逗号分隔" }
        // Counts non-empty segments split on ASCII commas only, so "A,,B," shows 2.
        if (kind == Kind.OE) { setStatus("OE ${input.split(',').count { it.isNotEmpty() }} 个"); return }
        val n = input.length
        if (n < VinValidator.LENGTH) { setStatus("VIN $n/17 · 已屏蔽 I O Q"); return }
        // Validation runs only at full length; region and year are shown when the validator
        // supplies them.
        val r = VinValidator.validate(input.toString())
        if (r.valid) setStatus("VIN 17/17 ✓ 校验通过 " + listOfNotNull(r.region?.let { "产地$it" }, r.year?.let { "年款$it" }).joinToString(" "), "#2E7D32")
        else setStatus("VIN 17/17 ✗ ${r.error}", "#C62828")
    }

    private fun setStatus(text: String, color: String = "#455A64") {
        status.text = text
        status.setTextColor(Color.parseColor(color))
    }

    private fun showHistory() {
        results.removeAllViews()
        val history = prefs.queryHistory(historyKey)
        if (history.isEmpty()) return
        results.addView(textButton(context, "查询历史 · 清空") { prefs.clearQueryHistory(historyKey); showHistory() })
        history.forEach { h ->
            results.addView(textButton(context, h) { input.clear(); input.append(h); refresh(); query() })
        }
    }

    private fun query() {
        val token = prefs.accessToken
        // Without a token the app is opened on its login screen and nothing is queried.
        if (token.isNullOrEmpty()) { openApp("login"); return }
        val text = input.toString()
        if (kind == Kind.VIN) {
            if (text.length != VinValidator.LENGTH) { setStatus("请输入完整的 17 位车架号", "#C62828"); return }
            prefs.addQueryHistory(historyKey, text)
            setStatus("查询中…")
            // On success refresh restores the validation status over 查询中…, and passing text as vin
            // makes the VIN itself the text to commit.
            QueryApi.vinDecode(prefs.serverBase, token, text,
                onSuccess = { data -> refresh(); show(listOf(text to QueryApi.toCards(data)), emptyMap(), text) },
                onError = { code, msg -> fail(code, msg) })
            return
        }
        // Splits on ASCII or full-width commas and whitespace and drops duplicates: "A1，B2 A1"
        // becomes [A1, B2].
        val numbers = text.split(Regex("[,，\\s]+")).filter { it.isNotEmpty() }.distinct()
        if (numbers.isEmpty()) return
        prefs.addQueryHistory(historyKey, numbers.joinToString(","))
        errors.clear()
        setStatus("查询中…")
        val found = HashMap<String, List<List<Pair<String, String>>>>()
        // Results are assembled in input order, not completion order, once every number has an
        // entry in found.
        fun settle() { if (found.size == numbers.size) withStock(numbers.map { it to found.getValue(it) }) }
        // A 401 never puts that number into found, so settle never reaches the full count and the
        // batch is not shown.
        numbers.forEach { oe ->
            QueryApi.oeSearch(prefs.serverBase, token, oe,
                onSuccess = { data -> found[oe] = QueryApi.toCards(data); settle() },
                onError = { code, msg ->
                    // 401 已转登录，不再显示结果；其余错误记在该号码下
                    if (code == 401) fail(code, msg)
                    else { errors[oe] = msg; found[oe] = emptyList(); settle() }
                })
        }
    }

    /** 已绑定 ERP：取本店库存后再显示 */
    private fun withStock(list: List<Pair<String, List<List<Pair<String, String>>>>>) {
        val session = prefs.erpSession()
        if (session == null) { show(list, emptyMap(), null); return }
        // On a stock failure the cards still appear, and the error then overwrites the completion
        // status that show set.
        ErpApi.stock(session, list.map { it.first },
            onResult = { stock -> show(list, stock.groupBy { it.oe }, null) },
            onError = { msg -> show(list, emptyMap(), null); setStatus("库存查询失败：$msg", "#C62828") })
    }

    private fun fail(code: Int, msg: String) {
        // 批量 OE 中多个 401 只转一次登录
        if (code == 401 && !prefs.accessToken.isNullOrEmpty()) { prefs.logout(); openApp("login") }
        setStatus(msg, "#C62828")
    }

    /** 结果卡片；vin 非空时上屏 VIN，否则上屏整批 OE 结果文本 */
    private fun show(list: List<Pair<String, List<List<Pair<String, String>>>>>, stock: Map<String, List<ErpApi.StockItem>>, vin: String?) {
        // Only OE results set a completion status; for VIN the validation status set by refresh
        // stays.
        if (vin == null) setStatus("OE ${list.size} 个 · 查询完成")
        results.removeAllViews()
        val texts = ArrayList<String>()
        list.forEach { (oe, cards) ->
            val lines = ArrayList<String>()
            if (vin == null) results.addView(cardLine("OE $oe", true))
            cards.forEach { card ->
                card.filter { !QueryFormat.isHiddenKey(it.first) }.forEach { (k, v) ->
                    results.addView(cardLine("${QueryFormat.prettyKey(k)}：$v", QueryFormat.isHighlightKey(k)))
                }
                results.addView(cardLine("", false))
            }
            // A number with no cards shows its recorded error, or 未查到结果 when none or an empty
            // message was recorded.
            if (cards.isEmpty()) results.addView(cardLine(errors[oe]?.ifEmpty { null } ?: "未查到结果", false))
            // Stock rows attach only when an item's oe equals the queried number exactly.
            stock[oe].orEmpty().forEach { s ->
                val line = "库存：品质 ${s.quality} · 产地 ${s.origin} · 售价 ¥${s.salePrice}"
                results.addView(cardLine(line, true))
                lines.add(line)
            }
            // Each number's block is the number, its card text and its stock lines, blanks
            // dropped; blocks are joined by a blank line.
            texts.add((listOf(oe, QueryFormat.cardsToText(cards)) + lines).filter { it.isNotEmpty() }.joinToString("\n"))
        }
        applyText = vin ?: texts.joinToString("\n\n")
        // The commit button is inserted at index 0 so it sits above the cards.
        results.addView(textButton(context, "上屏") { applyText?.let(onApply) }, 0)
    }

    private fun cardLine(text: String, highlight: Boolean) = TextView(context).apply {
        this.text = text
        textSize = 13f
        if (highlight) { setTypeface(typeface, Typeface.BOLD); setTextColor(Color.parseColor("#1A73E8")) }
        else setTextColor(Color.parseColor("#3C4043"))
        setPadding(dpx(12f), dpx(2f), dpx(12f), dpx(2f))
    }
}
