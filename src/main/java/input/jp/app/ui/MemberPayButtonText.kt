/*
 * Supplies a pay button's label as a RowScope composable lambda, reading the paying state through
 * memberPaying. It shows a processing text while that returns true and the payment text otherwise.
 */
package input.jp.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

internal class MemberPayButtonText(
    private val paying: MutableState<Boolean>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(
            if (memberPaying(paying)) "处理中…" else "微信支付",
            fontSize = 13.sp
        )
    }
}
