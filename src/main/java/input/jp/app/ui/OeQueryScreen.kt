/*
 * Runs OE part-number searches and follow-up queries for each result. Search state lives in
 * remembered holders passed to searchOe, which clears sub-results and runs QueryApi.oeSearch
 * through queryCards. Each result card then offers interchange and model-list lookups via loadSub.
 * Those results and their loading flags sit in two snapshot maps keyed by card index and kind.
 */
package input.jp.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import input.jp.app.data.Prefs
import input.jp.app.data.QueryApi
import input.jp.app.data.QueryFormat.isHiddenKey
import input.jp.app.data.QueryFormat.prettyKey

/** OE 号查询页：输入卡片 + 每条结果一张卡片（可查互换件与适配车型） */
@Composable
fun OeQueryScreen(prefs: Prefs, onNeedLogin: () -> Unit) {
    val context = LocalContext.current
    val oe = remember { mutableStateOf("") }
    val fuzzy = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val cards = remember { mutableStateOf<List<List<Pair<String, String>>>>(emptyList()) }
    val queried = remember { mutableStateOf(false) }
    // Keys look like 0:ic or 3:ml. Both maps are cleared on each new search because card indexes
    // are reused.
    val subResults = remember { mutableStateMapOf<String, List<List<Pair<String, String>>>>() }
    val subLoading = remember { mutableStateMapOf<String, Boolean>() }
    Column(
        Modifier.fillMaxSize().background(QPageBg).verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Card(colors = CardDefaults.cardColors(containerColor = Color.White), modifier = Modifier.fillMaxWidth()) {
            OeQueryScreenColumnContent(prefs, context, onNeedLogin, oe, fuzzy, loading, subResults, subLoading, error, cards, queried)
        }
        // The empty state shows only after a search has run and returned no cards.
        QueryResultCards(error.value, queried.value && cards.value.isEmpty(), emptyList())
        cards.value.forEachIndexed { i, rows ->
            // The card's part number and group come from its own rows.
            val partNumber = rows.firstOrNull { it.first.lowercase().replace("_", "") == "partnumber" }?.second ?: oe.value
            // An empty group id is passed on when the row is absent.
            val groupId = rows.firstOrNull { it.first == "group_id" }?.second ?: ""
            Card(colors = CardDefaults.cardColors(containerColor = Color.White), modifier = Modifier.fillMaxWidth()) {
                // Each card passes its own index i, which becomes the prefix of its sub-result
                // keys.
                with(OeQueryColumnContent(context, onNeedLogin, partNumber, rows, groupId, i, prefs, subResults, subLoading)) { Content() }
            }
        }
    }
}

@Composable
internal fun MatchChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // A FilterChip with a 13 sp label; its selection comes only from the selected flag.
    FilterChip(selected = selected, onClick = onClick, label = { Text(label, fontSize = 13.sp) })
}

@Composable
internal fun OeQueryScreenButtonLabel(loading: MutableState<Boolean>) {
    // Reads loading.value, so the label switches while a search is running.
    Text(if (loading.value) "查询中…" else "查 询")
}

/** 精确/模糊查 OE 号；新查询清空上一次的子查询结果 */
internal fun searchOe(
    subResults: SnapshotStateMap<String, List<List<Pair<String, String>>>>,
    subLoading: SnapshotStateMap<String, Boolean>,
    prefs: Prefs,
    oe: MutableState<String>, loading: MutableState<Boolean>, error: MutableState<String>,
    cards: MutableState<List<List<Pair<String, String>>>>, queried: MutableState<Boolean>,
    fuzzy: MutableState<Boolean>, context: Context, onNeedLogin: () -> Unit,
) = queryCards(prefs, loading, error, cards, queried, context, onNeedLogin) { base, token, ok, fail ->
    subResults.clear(); subLoading.clear()
    // The sub maps are cleared inside the request lambda just above, so results keyed by old card
    // indexes never attach to new cards. The mode string follows the fuzzy flag.
    QueryApi.oeSearch(base, token, oe.value, if (fuzzy.value) "fuzzy" else "exact", ok, fail)
}

@Composable
internal fun SubQueryButton(label: String, loaded: Boolean, loading: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // Disabled while loaded or loading, so a second tap cannot start a duplicate request.
    OutlinedButton(onClick = onClick, modifier = modifier, enabled = !loaded && !loading) {
        Text(if (loading) "查询中…" else "查$label", fontSize = 13.sp)
    }
}

/** 子查询："ic" 互换件、"ml" 适配车型，结果存在 "$cardIndex:$kind" 下 */
internal fun loadSub(
    subResults: SnapshotStateMap<String, List<List<Pair<String, String>>>>,
    subLoading: SnapshotStateMap<String, Boolean>,
    prefs: Prefs, context: Context, onNeedLogin: () -> Unit,
    cardIndex: Int, kind: String, partNumber: String, groupId: String,
) {
    val token = prefs.accessToken
    // Without a token no request is made, and login is asked for instead.
    if (token.isNullOrEmpty()) { onNeedLogin(); return }
    // For example, card 2's interchange lookup uses the key 2:ic.
    val key = "$cardIndex:$kind"
    subLoading[key] = true
    // Success clears the flag and stores the rows converted by QueryApi.toCards under the same
    // key.
    val ok = { data: Any? -> subLoading[key] = false; subResults[key] = QueryApi.toCards(data) }
    // Failure clears the flag, stores nothing and shows a toast; a 401 also asks for login.
    val err = { code: Int, msg: String ->
        subLoading[key] = false
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        if (code == 401) onNeedLogin()
    }
    // Only ic selects the interchange query; every other kind queries the model list.
    if (kind == "ic") QueryApi.oeInterchange(prefs.serverBase, token, partNumber, groupId, ok, err)
    else QueryApi.oeModellist(prefs.serverBase, token, partNumber, groupId, ok, err)
}

@Composable
internal fun SubResultList(title: String, rows: List<List<Pair<String, String>>>, color: Color) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The heading carries the row count, so a title with 3 rows reads title（3）.
        Text("$title（${rows.size}）", color = color, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        if (rows.isEmpty()) Text("暂无数据", color = QTextGray, fontSize = 12.sp)
        // Each row becomes one line: hidden keys are dropped, keys are prettified and the pairs
        // are joined by two spaces.
        rows.forEach { row ->
            Text(
                row.filter { !isHiddenKey(it.first) }.joinToString("  ") { (k, v) -> "${prettyKey(k)}：$v" },
                color = QTextDark, fontSize = 12.sp,
            )
        }
    }
}
