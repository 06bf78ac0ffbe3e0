/*
 * Shows the VIN's character count out of 17, green only at exactly 17; shorter or longer input
 * stays gray.
 */
package input.jp.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

/** VIN character-count label in the VIN card ("N/17"). */
class VinQueryLengthLabel(
    private val vinState: MutableState<String>,
) {
    @Composable
    fun Content() {
        // Reading vinState.value here recomposes the label whenever the VIN changes.
        Text(
            "${vinState.value.length}/17",
            color = if (vinState.value.length == 17) QGreen else QTextGray, fontSize = 12.sp,
        )
    }
}
