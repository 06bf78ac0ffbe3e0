/*
 * Lets the user send feedback made of a type from feedbackTypes, the content and an optional
 * contact. These are kept in MutableState holders that the card content and the small accessor
 * functions share. Submitting goes through MemberApi.submitFeedback with the stored server base
 * and token. Success clears the content, shows a thanks toast and leaves the page, while an error
 * only shows its message. A sending flag disables the button while a request is out.
 */
package input.jp.app.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import input.jp.app.data.MemberApi
import input.jp.app.data.Prefs
import input.jp.app.ui.theme.Blue
import input.jp.app.ui.theme.PageBg
import input.jp.app.ui.theme.TextDark
import input.jp.app.ui.theme.TextGray

/** 反馈类型：显示文字 to 提交值 */
internal val feedbackTypes = listOf(
    "错词" to "wrong_word",
    "缺词" to "missing_word",
    "功能建议" to "suggestion",
    "其他" to "other",
)

/**
 * These accessors read and write the shared holders directly; the type index is always a position
 * in feedbackTypes.
 */
internal fun feedbackTypeIndex(typeIndex: MutableState<Int>): Int = typeIndex.value
internal fun setFeedbackTypeIndex(typeIndex: MutableState<Int>, i: Int) { typeIndex.value = i }
internal fun feedbackContent(content: MutableState<String>): String = content.value
internal fun setFeedbackContent(content: MutableState<String>, v: String) { content.value = v }
internal fun feedbackContact(contact: MutableState<String>): String = contact.value
internal fun setFeedbackContact(contact: MutableState<String>, v: String) { contact.value = v }

/** 内容框下方的字数 "n/500" */
internal fun FeedbackContentSupportingText(content: MutableState<String>): @Composable () -> Unit = {
    Text("${content.value.length}/500", fontSize = 12.sp, color = TextGray)
}

/** 意见反馈页（键盘的「反馈」也打开这里） */
@Composable
fun FeedbackScreen(prefs: Prefs, onBack: () -> Unit) {
    val context = LocalContext.current
    // Index into feedbackTypes; 0 selects 错词, so wrong_word is sent unless another type is picked.
    val typeIndex = remember { mutableStateOf(0) }
    val content = remember { mutableStateOf("") }
    val contact = remember { mutableStateOf("") }
    // Set before the request and cleared in both callbacks; without that reset the button would
    // stay disabled after a reply.
    var sending by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().background(PageBg).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("‹ 返回", color = Blue) }
            Text("意见反馈", color = TextDark, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Card(colors = CardDefaults.cardColors(containerColor = Color.White), modifier = Modifier.fillMaxWidth()) {
            // The content lambda takes the Card's ColumnScope as its receiver, so it is invoked
            // with this.
            FeedbackScreenColumnContent(typeIndex, content, contact).invoke(this)
        }
        // Content and contact are trimmed before sending, and the contact travels in the comment
        // field. The chosen type is mapped to its submit value, so index 2 sends suggestion. The
        // button is enabled only for non-blank content while nothing is sending, so
        // whitespace-only feedback never goes out. On error the typed text is kept so it can be
        // resent.
        Button(
            onClick = {
                sending = true
                MemberApi.submitFeedback(
                    prefs.serverBase, prefs.accessToken,
                    word = content.value.trim(),
                    issueType = feedbackTypes[typeIndex.value].second,
                    comment = contact.value.trim(),
                    onSuccess = {
                        sending = false
                        content.value = ""
                        Toast.makeText(context, "感谢反馈，我们会尽快处理", Toast.LENGTH_SHORT).show()
                        onBack()
                    },
                    onError = { _, msg ->
                        sending = false
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                    },
                )
            },
            enabled = content.value.isNotBlank() && !sending,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (sending) "提交中…" else "提交反馈") }
    }
}
