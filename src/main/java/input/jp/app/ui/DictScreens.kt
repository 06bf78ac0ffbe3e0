/*
 * Shows a dictionary management screen that lists the installed dictionary versions stored in
 * Prefs and runs DictSync.checkAndApply on a background daemon thread. The check runs once when
 * the screen enters composition and again each time the button is pressed. Results are posted back
 * to the main looper through a remembered Handler, which updates the loading flag, the version
 * list and the status text so Compose redraws. The loading flag blocks overlapping checks:
 * runCheck returns early while it is set, and the button is disabled.
 */
package input.jp.app.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import input.jp.app.data.DictSync
import input.jp.app.data.Prefs
import kotlin.concurrent.thread

private val DPageBg = Color(0xFFF5F6F8)
private val DTextDark = Color(0xFF1F1F1F)
private val DTextGray = Color(0xFF8A8F99)
private val DGreen = Color(0xFF34A853)

/**
 * 词库管理页：打开本页时在后台自动检查云端词库，
 * 这里也提供手动「检查更新」按钮。
 */
@Composable
fun DictsScreen(prefs: Prefs, onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered so every recomposition uses the same Handler, which carries the worker thread's
    // state writes back onto the main thread.
    val handler = remember { Handler(Looper.getMainLooper()) }
    // Read from prefs on first composition only, and then only by refresh() after a check
    // finishes, so prefs changes made elsewhere do not show until then.
    var versions by remember { mutableStateOf(prefs.dictVersions()) }
    var loading by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("打开本页或主 APP 时会自动检查云端词库") }

    fun refresh() { versions = prefs.dictVersions() }

    // When auto is true, the status line keeps its previous text during the check and no toast
    // appears afterwards; both kinds of check set the result text when they finish.
    fun runCheck(auto: Boolean) {
        // The LaunchedEffect and onClick callers both run on the main thread, and the reset
        // happens inside handler.post, so this check and the set below cannot interleave.
        if (loading) return
        loading = true
        if (!auto) status = "正在检查更新…"
        // The daemon thread keeps the blocking checkAndApply call off the UI thread and does not
        // keep the process alive on its own.
        thread(isDaemon = true, name = "qp-dict-sync") {
            val r = DictSync.checkAndApply(context.applicationContext, prefs)
            handler.post {
                loading = false
                refresh()
                // An error wins even if some packs were updated; otherwise an update count of 3
                // gives the text reporting 3 updated dictionaries, and an empty list gives the
                // up-to-date text with the manifest count.
                status = when {
                    r.error != null -> r.error
                    r.updated.isEmpty() -> "已是最新（云端 ${r.manifestCount} 个词库）"
                    else -> "已更新 ${r.updated.size} 个词库，下次打开键盘生效"
                }
                // Only a manual check that changed something raises a toast, and it reuses the
                // status text just set.
                if (!auto && r.updated.isNotEmpty()) {
                    Toast.makeText(context, status, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // The Unit key makes the automatic check run once each time the screen enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) { runCheck(auto = true) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DPageBg)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("返回") }
            Text("词库管理", color = DTextDark, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Text(
            "后台发布后，本页与输入法启动时会自动下载覆盖。服务地址：${prefs.serverBase}",
            color = DTextGray, fontSize = 13.sp,
        )

        Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                versions.forEach { (name, version) ->
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // Uses the display name from PACK_NAMES when there is one, and the raw key
                        // when there is not.
                        Text(DictSync.PACK_NAMES[name] ?: name, color = DTextDark, fontSize = 15.sp, modifier = Modifier.weight(1f))
                        Text("v$version", color = DGreen, fontSize = 13.sp)
                    }
                }
            }
        }

        if (loading) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
            }
        }
        Text(status, color = DTextGray, fontSize = 13.sp)

        Button(
            onClick = { runCheck(auto = false) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading,
        ) { Text(if (loading) "检查中…" else "检查更新") }

        Spacer(Modifier.height(8.dp))
    }
}
