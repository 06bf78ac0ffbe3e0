package input.jp.app.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import input.jp.app.data.Prefs
import input.jp.app.data.QueryApi
import input.jp.app.ime.RecentPhotos
import java.io.File
import kotlin.concurrent.thread

/**
 * 键盘启动的辅助页（键盘自身不能弹权限框或拿拍照结果）：
 * source = "camera"：拍照 → 识别车架号 → 结果存入 Prefs 后关闭，键盘下次显示时上屏并复制；
 * source = "photos_perm"：申请读图权限，获准后标记键盘下次显示最近照片。
 */
class VinOcrActivity : Activity() {

    private lateinit var prefs: Prefs
    private lateinit var photo: File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        setContentView(TextView(this).apply { text = "识别车架号…"; setPadding(48, 48, 48, 48) })
        photo = File(cacheDir, "vin_ocr.jpg")
        if (intent.getStringExtra("source") == "photos_perm") {
            requestPermissions(arrayOf(RecentPhotos.permission()), REQ_PHOTOS)
        } else if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            takePhoto()
        } else {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQ_CAMERA_PERM)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        if (requestCode == REQ_PHOTOS) {
            if (granted) prefs.pendingRecentPhotos = true
            else Toast.makeText(this, "未获得相册权限", Toast.LENGTH_SHORT).show()
            finish()
        } else if (granted) takePhoto()
        else { Toast.makeText(this, "需要相机权限", Toast.LENGTH_SHORT).show(); finish() }
    }

    private fun takePhoto() {
        val uri: Uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", photo)
        val capture = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        runCatching { startActivityForResult(capture, REQ_CAMERA) }
            .onFailure { Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show(); finish() }
    }

    @Deprecated("Activity result API")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val token = prefs.accessToken
        if (requestCode != REQ_CAMERA || resultCode != RESULT_OK || !photo.exists() || token.isNullOrEmpty()) { finish(); return }
        thread(isDaemon = true, name = "qp-vin-camera") {
            val jpeg = QueryApi.prepareJpeg(photo.readBytes())
            QueryApi.vinOcr(prefs.serverBase, token, jpeg,
                onSuccess = { vin -> prefs.setOcrResult(vin); finish() },
                onError = { code, msg ->
                    if (code == 401) prefs.logout()
                    Toast.makeText(this, msg.ifEmpty { "未识别到车架号" }, Toast.LENGTH_SHORT).show()
                    finish()
                })
        }
    }

    private companion object {
        const val REQ_CAMERA = 1
        const val REQ_CAMERA_PERM = 2
        const val REQ_PHOTOS = 3
    }
}
