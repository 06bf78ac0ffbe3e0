/*
 * Renders the feedback form body as a composable lambda over ColumnScope, with a row of selectable
 * feedback-type options, a fixed-height content field and a single-line contact field. The caller
 * owns the three MutableState holders. This code reads and writes them only through the
 * feedbackTypeIndex, feedbackContent and feedbackContact helpers and their setters, not by
 * touching .value directly. The columnScope argument is never used, and all content goes into a
 * new padded Column.
 */
package input.jp.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import input.jp.app.ui.theme.Blue
import input.jp.app.ui.theme.PageBg
import input.jp.app.ui.theme.TextDark

/**
 * Implements the composable function type so an instance can be passed wherever a ColumnScope
 * content lambda is expected.
 */
internal class FeedbackScreenColumnContent(
    private val typeIndex: MutableState<Int>,
    private val content: MutableState<String>,
    private val contact: MutableState<String>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("反馈类型", color = TextDark, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each element of feedbackTypes is destructured, and only its first component is
                // used, as the label. The list index i is what gets stored as the selection, so
                // reordering feedbackTypes changes which option a stored index means.
                feedbackTypes.forEachIndexed { i, (label, _) ->
                    val selected = feedbackTypeIndex(typeIndex) == i
                    // weight(1f) is available because this Box sits in the Row's scope, and it
                    // gives every option an equal share of the row width. clip comes before
                    // background so the fill follows the rounded shape. padding comes after
                    // clickable so the padded area is also tappable.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(18.dp))
                            .background(if (selected) Blue else PageBg)
                            .clickable { setFeedbackTypeIndex(typeIndex,i) }
                            .padding(vertical = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            label,
                            fontSize = 13.sp,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                            color = if (selected) Color.White else TextDark
                        )
                    }
                }
            }

            Text("反馈内容", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = TextDark)
            // The character limit is enforced only in onValueChange, so a longer string already
            // held in content is still shown unchanged.
            OutlinedTextField(
                value = feedbackContent(content),
                // Edits that would exceed 500 characters are ignored
                onValueChange = { if (it.length <= 500) setFeedbackContent(content,it) },
                modifier = Modifier.fillMaxWidth().height(150.dp),
                placeholder = { Text("请输入反馈内容…") },
                supportingText = FeedbackContentSupportingText(content),
            )

            // The contact field has no heading Text of its own, unlike type and content, and
            // relies on its placeholder for context.
            OutlinedTextField(
                value = feedbackContact(contact),
                // Edits that would exceed 50 characters are ignored
                onValueChange = { if (it.length <= 50) setFeedbackContact(contact,it) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("手机号或邮箱（选填，方便我们联系你）") },
                singleLine = true,
            )
        }
    }
}
