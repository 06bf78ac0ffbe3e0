/*
 * Renders an OE number query form inside the caller's column: a filtered text field, an
 * exact/fuzzy toggle and a search button. All state lives in MutableState holders and snapshot
 * maps owned by the caller, so this composable only reads and writes them and recomposes when they
 * change. The button hands every holder, the context and the login callback to searchOe, and stays
 * disabled while loading is true.
 */
package input.jp.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import input.jp.app.data.Prefs

@Suppress("FunctionName")
@Composable
internal fun ColumnScope.OeQueryScreenColumnContent(
  prefs: Prefs, context: Context, onNeedLogin: () -> Unit,
  oe: MutableState<String>, fuzzy: MutableState<Boolean>, loading: MutableState<Boolean>,
  subResults: SnapshotStateMap<String, List<List<Pair<String, String>>>>,
  subLoading: SnapshotStateMap<String, Boolean>,
  error: MutableState<String>, cards: MutableState<List<List<Pair<String, String>>>>,
  queried: MutableState<Boolean>,
) {
  Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {

    // The filter also strips '-', '.' and spaces, so typing "ab-12 3.x" stores "AB123X", which is
    // what the hint at the end of the toggle row promises.
    OutlinedTextField(
      value = oe.value,
      // Keep only upper-case letters and digits, at most 30 characters
      onValueChange = { raw -> oe.value = raw.uppercase().filter { it.isLetterOrDigit() }.take(30) },
      modifier = Modifier.fillMaxWidth(),
      placeholder = { Text("OE 号") },
      singleLine = true,
    )

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
      // Both chips read the one fuzzy flag with opposite values, so exactly one of them is passed
      // true.
      MatchChip("精确匹配", !fuzzy.value) { fuzzy.value = false }
      MatchChip("模糊匹配", fuzzy.value) { fuzzy.value = true }
      Spacer(Modifier.weight(1f))
      Text("自动忽略 - . 空格", fontSize = 11.sp, color = QTextGray)
    }

    // The length check counts the filtered value: "AB-12" is stored as "AB12", four characters, so
    // the button stays disabled until a fifth one is typed.
    Button(
      onClick = {
        searchOe(
          subResults, subLoading, prefs,
          oe, loading, error,
          cards, queried, fuzzy, context, onNeedLogin,
        )
      },
      modifier = Modifier.fillMaxWidth(),
      enabled = oe.value.length >= 5 && !loading.value,
    ) { OeQueryScreenButtonLabel(loading) }
  }
}
