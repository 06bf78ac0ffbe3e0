/*
 * Runs the app's self-update flow. checkSilent or checkManual fetches version info through
 * AppVersionApi.check and decides whether to prompt. downloadApk then fetches the APK on its own
 * thread, checks its MD5 and writes it to the cache. installApk hands the file to the system
 * installer through a content URI. Prefs holds the shared state: the last-checked verCode and time
 * gate silent checks, and the dismissed verCode suppresses prompts. Installing is a separate call
 * the caller makes from onReadyToInstall.
 */
package input.jp.app.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest

/**
 * APP 自更新管线：查版本 → 下载 APK（支持绝对/相对下载地址）
 * → MD5 校验 → 调起系统安装器。
 *
 * 安装触发说明：apk 下载到 App 私有缓存目录后，通过 FileProvider 把私有目录
 * apk 转成 content:// 后调起 ACTION_VIEW，由系统安装器弹窗确认安装。
 */
object AppUpdateManager {

    /** 启动静默检查的最小间隔（30 分钟）；verCode 变化时不受此间隔限制。 */
    private const val SILENT_INTERVAL_MS = 30 * 60 * 1000L

    /**
     * On API 28+ longVersionCode also carries versionCodeMajor, while older devices only expose
     * the int versionCode, so both branches are widened to Long for comparison with the stored
     * verCode.
     */
    fun currentVerCode(context: Context): Long {
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode
        else @Suppress("DEPRECATION") pi.versionCode.toLong()
    }

    fun currentVerName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0.0.0"

    data class CheckResult(val info: AppVersionApi.VersionInfo, val shouldPrompt: Boolean)

    /**
     * 后台启动静默检查：verCode 变化时强制检查；同版本至少间隔
     * 30 分钟才再查一次。服务端未返回有效版本信息时返回 null。
     */
    fun checkSilent(context: Context, prefs: Prefs): CheckResult? {
        val now = System.currentTimeMillis()
        val verCode = currentVerCode(context)
        /**
         * Example: last check at 10:00 with the same verCode, now 10:20, so 20 min < 30 min and
         * null is returned. After an app upgrade the verCode differs and the check runs at once.
         */
        val needCheck = verCode != prefs.lastAppUpdateCheckVerCode ||
            now - prefs.lastAppUpdateCheckAt >= SILENT_INTERVAL_MS
        /**
         * Null here means "skipped", and below it means "server gave nothing", so callers cannot
         * tell the two apart.
         */
        if (!needCheck) return null
        val result = checkInternal(context, prefs, respectDismiss = true) ?: return null
        // 只有成功解析到服务端版本才刷新时间戳，避免失败时过度冷却
        prefs.markAppUpdateChecked(verCode, now)
        return result
    }

    /** 用户在设置里手动检查：忽略间隔立即检查；拿到版本信息后刷新检查时间戳。 */
    fun checkManual(context: Context, prefs: Prefs): CheckResult? {
        val result = checkInternal(context, prefs, respectDismiss = false) ?: return null
        // Refreshing the timestamp here also restarts the silent cooldown, so a startup check
        // within 30 minutes of a manual one is skipped.
        prefs.markAppUpdateChecked(currentVerCode(context), System.currentTimeMillis())
        return result
    }

    private fun checkInternal(context: Context, prefs: Prefs, respectDismiss: Boolean): CheckResult? {
        val info = AppVersionApi.check(
            base = prefs.serverBase,
            verName = currentVerName(context),
            verCode = currentVerCode(context),
            deviceId = prefs.deviceId
        ) ?: return null
        // With no update the info is still returned with shouldPrompt false, so the caller can
        // report that the app is up to date.
        return if (!info.hasUpdate) {
            CheckResult(info, shouldPrompt = false)
        } else {
            // "下次启动不再提示"只对非强制更新生效；手动检查忽略黑名单
            val skip = respectDismiss &&
                !info.forceUpdate &&
                info.latestVerCode == prefs.dismissedAppVerCode
            // Example: dismissed verCode 42 and server latest 42 without force gives no prompt.
            // Latest 43, force_update, or a manual check gives a prompt.
            CheckResult(info, shouldPrompt = !skip)
        }
    }

    /** 「下次启动不再提示」→ 记下被忽略的 verCode。 */
    fun dismissVersion(prefs: Prefs, verCode: Int) {
        prefs.dismissedAppVerCode = verCode
    }

    /** 本应用是否已获得安装未知应用授权。 */
    fun canInstallPackages(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()

    /** 打开系统“安装未知应用”授权页。 */
    fun openInstallPermissionSettings(context: Context) {
        // The package: URI opens the grant page for this app only. NEW_TASK lets a non-Activity
        // context start it.
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * 在后台线程下载 apk → MD5 校验 → 写入私有缓存，完成后回调 onReadyToInstall，
     * 不会自行调起安装器。onProgress(done,total) 供界面展示进度。
     */
    fun downloadApk(
        context: Context,
        prefs: Prefs,
        info: AppVersionApi.VersionInfo,
        onProgress: (Long, Long) -> Unit,
        onError: (String) -> Unit,
        onReadyToInstall: (File) -> Unit
    ) {
        // This error fires synchronously on the caller's thread. Every later callback (progress,
        // error, ready) runs on the background thread, so UI code must switch threads itself.
        if (info.downloadUrl.isEmpty()) {
            onError("下载地址为空")
            return
        }
        val url = AppVersionApi.resolveUrl(prefs.serverBase, info.downloadUrl)
        Thread({
            try {
                val bytes = AppVersionApi.download(url, onProgress)
                // apk 原始字节 MD5 校验
                if (info.apkMd5.isNotEmpty() &&
                    !md5Hex(bytes).equals(info.apkMd5, ignoreCase = true)
                ) {
                    onError("")
                    return@Thread
                }
                val dir = File(context.applicationContext.cacheDir, "apk").apply { mkdirs() }
                // A fixed file name means each download overwrites the previous APK in cache/apk.
                val apk = File(dir, "zenvatix-update.apk").apply { writeBytes(bytes) }
                onReadyToInstall(apk)
            } catch (e: Exception) {
                onError(e.message ?: "")
            }
        }, "qp-app-update").start()
    }

    /**
     * 通过 FileProvider 调起系统包安装器，由用户在系统弹窗中确认安装。
     */
    fun installApk(context: Context, file: File) {
        // The authority must match a FileProvider declared as packageName.fileprovider whose paths
        // cover cache/apk, or getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(
            context, "${context.packageName}.fileprovider", file
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI it cannot otherwise access.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /**
     * Each digest byte becomes two lowercase hex digits, so the 16-byte MD5 yields 32 characters.
     */
    private fun md5Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("MD5").digest(bytes)
            .joinToString("") { "%02x".format(it) }
}
