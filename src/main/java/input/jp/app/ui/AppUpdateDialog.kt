/*
 * Shows a Compose alert dialog for an available app version, drives the APK download from it, and
 * offers a one-shot toast helper. The dialog keeps downloading, progress and progressText in
 * remembered Compose state. startDownload checks install permission, then passes callbacks to
 * AppUpdateManager.downloadApk, each posted to a main-thread Handler before it touches that state.
 * A finished download calls installApk. When forceUpdate is set, no dismiss button exists and
 * outside dismissal is ignored.
 */
package input.jp.app.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import input.jp.app.data.AppUpdateManager
import input.jp.app.data.AppVersionApi
import input.jp.app.data.Prefs

/** 发现新版本弹窗 */
@Composable
fun AppUpdateDialog(
    prefs: Prefs,
    info: AppVersionApi.VersionInfo,
    manual: Boolean,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Remembered so one Handler survives recomposition; every download callback posts through it,
    // so state writes run on the main looper.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    var downloading by remember { mutableStateOf(false) }
    var progress by remember { mutableFloatStateOf(0f) }
    var progressText by remember { mutableStateOf("") }

    // 检查安装权限后开始下载，回调切回主线程更新状态
    fun startDownload() {
        // Without permission nothing is started and no state changes, so the button stays enabled
        // and the user must tap it again after granting access in settings.
        if (!AppUpdateManager.canInstallPackages(context)) {
            Toast.makeText(context, "请允许安装未知应用后重试", Toast.LENGTH_LONG).show()
            AppUpdateManager.openInstallPermissionSettings(context)
            return
        }
        downloading = true
        // Resetting here means a retry after an error starts the bar from zero instead of the last
        // fraction.
        progress = 0f
        progressText = "正在下载…"
        AppUpdateManager.downloadApk(
            context = context,
            prefs = prefs,
            info = info,
            onProgress = { done, total ->
                mainHandler.post {
                    // A total of zero or less is treated as unknown size, so only the text changes
                    // and the bar keeps its previous value. For example, done 512 of total 2048
                    // gives progress 0.25 and the text 25%.
                    if (total > 0L) {
                        progress = done.toFloat() / total
                        progressText = "正在下载 ${(progress * 100).toInt()}%"
                    } else {
                        progressText = "正在下载…"
                    }
                }
            },
            onError = { msg ->
                mainHandler.post {
                    // Clearing the flag re-enables both buttons, so the user can retry or dismiss
                    // after a failure.
                    downloading = false
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                }
            },
            onReadyToInstall = { file ->
                mainHandler.post {
                    downloading = false
                    AppUpdateManager.installApk(context, file)
                }
            }
        )
    }

    // Back or outside taps close the dialog only when the update is not forced and no download is
    // running, and this path does not call dismissVersion.
    AlertDialog(
        onDismissRequest = {
            if (!info.forceUpdate && !downloading) {
                onDismiss()
            }
        },
        title = { Text("发现新版本 V${info.latestVerName}") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                if (info.changelog.isBlank()) {
                    Text(
                        "建议更新到最新版本以获得更好体验。",
                        fontSize = 14.sp
                    )
                } else {
                    Text(info.changelog, fontSize = 14.sp)
                }
                if (downloading) {
                    Spacer(Modifier.height(12.dp))
                    LinearProgressIndicator(
                        progress = { if (progress > 0f) progress else 0f },
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(progressText, fontSize = 12.sp)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { startDownload() },
                enabled = !downloading
            ) {
                Text("立即更新")
            }
        },
        dismissButton = if (!info.forceUpdate) {
            {
                TextButton(
                    onClick = {
                        AppUpdateManager.dismissVersion(prefs, info.latestVerCode)
                        onDismiss()
                    },
                    enabled = !downloading
                ) {
                    // Both labels lead to the same action, which records latestVerCode through
                    // dismissVersion before closing.
                    Text(if (manual) "取消" else "稍后")
                }
            }
        } else null
    )
}

@Composable
fun AppUpdateToast(
    message: String,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Keyed on message, so the toast is shown once per distinct message and recompositions with
    // the same text do not repeat it; onDismiss lets the caller clear the message.
    LaunchedEffect(message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        onDismiss()
    }
}
