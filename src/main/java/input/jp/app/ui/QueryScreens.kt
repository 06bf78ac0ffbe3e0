package input.jp.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenvatix.engine.VinValidator
import input.jp.app.data.Prefs
import java.util.Locale

/** VIN 查询卡片内容：输入框 + 校验 + 三个按钮 */
private fun vinCardContent(
    vin: MutableState<String>,
    prefs: Prefs,
    context: Context,
    onNeedLogin: () -> Unit,
    takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    pickImage: ManagedActivityResultLauncher<String, Uri?>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    cards: MutableState<List<List<Pair<String, String>>>>,
    queried: MutableState<Boolean>,
    ocrLoading: MutableState<Boolean>,
    cameraUri: MutableState<Uri?>,
): @Composable ColumnScope.() -> Unit = {
    VinCardContent(
        vin = vin,
        prefs = prefs,
        context = context,
        onNeedLogin = onNeedLogin,
        takePicture = takePicture,
        pickImage = pickImage,
        loading = loading,
        error = error,
        cards = cards,
        queried = queried,
        ocrLoading = ocrLoading,
        cameraUri = cameraUri,
    )
}

/** 输入框尾部的长度计数 */
private fun vinTrailingIcon(vin: MutableState<String>): @Composable () -> Unit = {
    Text(vin.value.length.toString() + "/17",
        style = MaterialTheme.typography.bodySmall,
        color = if (vin.value.length == 17)
            MaterialTheme.colorScheme.primary
        else
            MaterialTheme.colorScheme.onSurfaceVariant)
}

private fun queryButtonLabel(loading: MutableState<Boolean>): @Composable () -> Unit = {
    CircularProgressIndicator(
        modifier = Modifier.size(16.dp),
        strokeWidth = 2.dp,
    )
}

/**
 * All state here is owned by the caller; this composable only reads and writes it, so other parts
 * of the screen see the same values.
 */
@Composable
private fun VinCardContent(
    vin: MutableState<String>,
    prefs: Prefs,
    context: Context,
    onNeedLogin: () -> Unit,
    takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    pickImage: ManagedActivityResultLauncher<String, Uri?>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    cards: MutableState<List<List<Pair<String, String>>>>,
    queried: MutableState<Boolean>,
    ocrLoading: MutableState<Boolean>,
    cameraUri: MutableState<Uri?>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Every edit passes through the normaliser, so the field never holds more than 17
        // characters and the counter never shows more than 17/17.
        OutlinedTextField(
            value = vin.value,
            onValueChange = { vinCardContent_vin_onValueChange(vin, it) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("请输入 17 位 VIN") },
            trailingIcon = vinTrailingIcon(vin),
            singleLine = true,
        )

        // Reflects the current value on every recomposition, so it updates as the user types.
        VinLocalCheckRow(vin.value)

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Enabled only at exactly 17 characters and while no query is running, which blocks a
            // second concurrent query. The local check shown above does not gate this button.
            Button(
                onClick = {
                    vinCardContent_queryButton_onClick(vin, prefs, loading, error, cards, queried, context, onNeedLogin)
                },
                modifier = Modifier.weight(1f),
                enabled = vin.value.length == 17 && !loading.value,
            ) { queryButtonLabel(loading)() }
            // Both recognition buttons share ocrLoading, so neither the camera nor the album can
            // start a second recognition while one is in progress.
            OutlinedButton(onClick = {
                launchCamera(context, cameraUri, takePicture)
            }, modifier = Modifier.weight(1f), enabled = !ocrLoading.value) {
                Row(horizontalArrangement = Arrangement.Center) {
                    Icon(Icons.Default.CameraAlt, contentDescription = null, modifier = Modifier.size(16.dp))
                    Spacer(modifier = Modifier.size(4.dp))
                    Text("拍照识别")
                }
            }
            OutlinedButton(
                onClick = { pickImage.launch("image/*") },
                modifier = Modifier.weight(1f),
                enabled = !ocrLoading.value,
            ) { Text(if (ocrLoading.value) "识别中…" else "相册识别") }
        }
    }
}

private fun vinCardContent_queryButton_onClick(
    vin: MutableState<String>,
    prefs: Prefs,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    cards: MutableState<List<List<Pair<String, String>>>>,
    queried: MutableState<Boolean>,
    context: Context,
    onNeedLogin: () -> Unit,
) { doQuery(prefs, vin, loading, error, cards, queried, context, onNeedLogin) }

/** 转大写、去掉 VIN 不允许的字符，最多保留 17 位 */
private fun vinCardContent_vin_onValueChange(vin: MutableState<String>, input: String) {
    // Uppercasing with Locale.ROOT keeps letter mapping independent of the device language.
    // Filtering runs after uppercasing, so typed lowercase letters are kept rather than dropped.
    // take(17) means pasting a longer string keeps only its first 17 allowed characters.
    vin.value = input.uppercase(Locale.ROOT).filter { VinValidator.isAllowedChar(it) }.take(17)
}
