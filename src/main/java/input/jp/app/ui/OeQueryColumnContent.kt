package input.jp.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import input.jp.app.data.Prefs
import input.jp.app.data.QueryFormat.isHiddenKey
import input.jp.app.data.QueryFormat.isHighlightKey
import input.jp.app.data.QueryFormat.prettyKey

/**
 * OE query result card content: part metadata rows plus optional interchange and
 * vehicle-model sub-query sections.
 *
 * Sub-query results and loading state are keyed "$cardIndex:ic" / "$cardIndex:ml".
 */
class OeQueryColumnContent(
    private val context: Context,
    private val onNeedLogin: () -> Unit,
    private val partNumber: String,
    private val rows: List<Pair<String, String>>,
    private val groupId: String,
    private val cardIndex: Int,
    private val prefs: Prefs,
    private val subResults: SnapshotStateMap<String, List<List<Pair<String, String>>>>,
    private val subLoading: SnapshotStateMap<String, Boolean>,
){
    /**
     * Extension on ColumnScope, so it can only be called inside a Column; the body still adds its
     * own padded Column.
     */
    @Composable
    fun ColumnScope.Content() {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Hidden keys are dropped before rendering; the remaining rows keep their list order.
        rows.filter { !isHiddenKey(it.first) }.forEach { (k, v) ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // A fixed 96dp label width keeps values aligned across rows; the value takes the
                // rest of the row.
                Text(prettyKey(k), color = QTextGray, fontSize = 13.sp, modifier = Modifier.width(96.dp))
                Text(v, color = QTextDark, fontSize = 13.sp,
                    fontWeight = if (isHighlightKey(k)) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier.weight(1f))
            }
        }

        // Sub-query action row: visible when groupId is non-empty
        if (groupId.isNotEmpty()) {
            HorizontalDivider(color = QPageBg)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Shown as loaded once the "$cardIndex:ic" key exists, even if its list is empty; a
                // missing loading entry counts as not loading.
                SubQueryButton(
                    "互换件",
                    subResults.containsKey("$cardIndex:ic"),
                    subLoading["$cardIndex:ic"] == true,
                    Modifier.weight(1f),
                ) { loadSub(subResults, subLoading, prefs, context, onNeedLogin, cardIndex, "ic", partNumber, groupId) }

                // Same rules as the interchange button, keyed "$cardIndex:ml"; including cardIndex keeps each
                // card's results apart in the shared maps.
                SubQueryButton(
                    "适配车型",
                    subResults.containsKey("$cardIndex:ml"),
                    subLoading["$cardIndex:ml"] == true,
                    Modifier.weight(1f),
                ) { loadSub(subResults, subLoading, prefs, context, onNeedLogin, cardIndex, "ml", partNumber, groupId) }
            }
        }

        // Loaded interchange results
        subResults["$cardIndex:ic"]?.let { SubResultList("互换件", it, QGreen) }
        // Loaded vehicle-model results
        subResults["$cardIndex:ml"]?.let { SubResultList("适配车型", it, QBlue) }
    }
    }
}
