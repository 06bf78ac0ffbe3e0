package input.jp.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Query button label: "查询中…" while loading, "查 询" otherwise. */
class VinQueryButtonLabel(
    private val loadingState: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        // Reading loadingState.value here makes the label switch whenever loading starts or ends.
        Text(if (loadingState.value) "查询中…" else "查 询")
    }
}
