/*
 * Builds the VIN lookup screen: a card with a text field, live local validation and three buttons,
 * followed by result cards. VinQueryScreen owns all state as remembered MutableState holders and
 * passes the same holders to the card content, the click handlers and the camera and gallery
 * launchers, so every helper writes straight into the screen's state. Typed, pasted and
 * OCR-returned text all pass through setNormalizedVin before reaching the field. A query goes
 * through queryCards, which checks the stored token, clears old output, and lets the supplied call
 * fill either cards or error. QueryResultCards then renders whichever of the two is present.
 */
package input.jp.app.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import input.jp.app.data.QueryApi
import input.jp.app.data.QueryFormat.isHiddenKey
import input.jp.app.data.QueryFormat.isHighlightKey
import input.jp.app.data.QueryFormat.prettyKey
import java.io.File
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
        color = if (vin.value.length == VinValidator.LENGTH)
            MaterialTheme.colorScheme.primary
        else
            MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * Reads loading.value inside the lambda, so the label recomposes when the state flips. While true
 * it shows a 16dp spinner; otherwise it shows the text label.
 */
private fun queryButtonLabel(loading: MutableState<Boolean>): @Composable () -> Unit = {
    if (loading.value) CircularProgressIndicator(
        modifier = Modifier.size(16.dp),
        strokeWidth = 2.dp,
    ) else Text("查 询")
}

/**
 * Stateless layout: it only reads the holders it is given and forwards them to the handlers. Every
 * value it shows or changes lives in VinQueryScreen.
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
        // onValueChange never stores the raw input. The field therefore can never hold lowercase
        // letters, disallowed characters or more than 17 characters, including after a paste.
        OutlinedTextField(
            value = vin.value,
            onValueChange = { setNormalizedVin(vin, it) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("请输入 17 位 VIN") },
            trailingIcon = vinTrailingIcon(vin),
            singleLine = true,
        )

        // Placed under the field so the local check updates on every keystroke, without any
        // network call.
        VinLocalCheckRow(vin.value)

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Enabled only at exactly VinValidator.LENGTH characters and while no query is
            // running. This stops a second request from starting while one is still in flight. For
            // example, 16 characters keeps it disabled.
            Button(
                onClick = {
                    onVinQueryClick(vin, prefs, loading, error, cards, queried, context, onNeedLogin)
                },
                modifier = Modifier.weight(1f),
                enabled = vin.value.length == VinValidator.LENGTH && !loading.value,
            ) { with(VinQueryButtonLabel(loading)) { Content() } }
            // Disabled while OCR runs, so a second photo cannot start recognition over the first.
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

/**
 * Only forwards the click to queryVin, reordering the arguments.
 */
private fun onVinQueryClick(
    vin: MutableState<String>,
    prefs: Prefs,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    cards: MutableState<List<List<Pair<String, String>>>>,
    queried: MutableState<Boolean>,
    context: Context,
    onNeedLogin: () -> Unit,
) { queryVin(prefs, vin, loading, error, cards, queried, context, onNeedLogin) }

/** 转大写、去掉 VIN 不允许的字符，最多保留 17 位 */
private fun setNormalizedVin(vin: MutableState<String>, input: String) {
    // Uppercasing with Locale.ROOT keeps letter mapping independent of the device language.
    // Filtering runs after uppercasing, so typed lowercase letters are kept rather than dropped.
    // take(LENGTH) means pasting a longer string keeps only its first 17 allowed characters.
    vin.value = input.uppercase(Locale.ROOT).filter { VinValidator.isAllowedChar(it) }.take(VinValidator.LENGTH)
}

/** VIN 查询页：输入卡片 + 结果卡片；拍照/相册的图片经 OCR 填入 VIN */
@Composable
fun VinQueryScreen(prefs: Prefs, onNeedLogin: () -> Unit) {
    // remember keeps these holders across recompositions of this screen. All the helpers below
    // share these exact instances.
    val context = LocalContext.current
    val vin = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val cards = remember { mutableStateOf<List<List<Pair<String, String>>>>(emptyList()) }
    val queried = remember { mutableStateOf(false) }
    val ocrLoading = remember { mutableStateOf(false) }
    val cameraUri = remember { mutableStateOf<Uri?>(null) }
    // The TakePicture result is only a Boolean. The Uri is read back from cameraUri, which
    // launchCamera set before launching. OCR runs only when the camera reports success.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val uri = cameraUri.value
        if (ok && uri != null) ocrVin(prefs, context, uri, vin, ocrLoading, error, onNeedLogin)
    }
    // uri is null when the user backs out of the picker, and then nothing happens.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) ocrVin(prefs, context, uri, vin, ocrLoading, error, onNeedLogin)
    }
    Column(
        Modifier.fillMaxSize().background(QPageBg).verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The card's content lambda comes from vinCardContent, so the card body is VinCardContent
        // running inside the Card's ColumnScope.
        Card(
            colors = CardDefaults.cardColors(containerColor = Color.White),
            modifier = Modifier.fillMaxWidth(),
            content = vinCardContent(vin, prefs, context, onNeedLogin, takePicture, pickImage, loading, error, cards, queried, ocrLoading, cameraUri),
        )
        // Passes plain values, not holders, so this part recomposes whenever error, queried or
        // cards changes.
        QueryResultCards(error.value, queried.value, cards.value)
    }
}

/** 本地校验结果（校验位、地区、年份），随输入实时刷新 */
@Composable
private fun VinLocalCheckRow(vin: String) {
    // An empty field shows no message at all, rather than a validation error.
    if (vin.isEmpty()) return
    // On success it joins only the non-null parts with " · ". For example, if region and wmi are
    // null and year is 2019, the text is "本地校验通过 · 年款 2019". On failure it shows r.error in red,
    // or an empty string if that is null.
    val r = VinValidator.validate(vin)
    Text(
        if (r.valid) listOfNotNull("本地校验通过", r.region, r.year?.let { "年款 $it" }, r.wmi?.let { "WMI $it" }).joinToString(" · ")
        else r.error ?: "",
        color = if (r.valid) QGreen else Color(0xFFD93025), fontSize = 12.sp,
    )
}

/**
 * vin.value is read inside the lambda, so the VIN sent is the field's content at the moment
 * queryCards invokes the call.
 */
private fun queryVin(
    prefs: Prefs,
    vin: MutableState<String>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    cards: MutableState<List<List<Pair<String, String>>>>,
    queried: MutableState<Boolean>,
    context: Context,
    onNeedLogin: () -> Unit,
) = queryCards(prefs, loading, error, cards, queried, context, onNeedLogin) { base, token, ok, fail ->
    QueryApi.vinDecode(base, token, vin.value, ok, fail)
}

/** 查询并把结果转成卡片：无 token 转登录；401 提示后转登录，其余错误显示在页内 */
internal fun queryCards(
    prefs: Prefs,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    cards: MutableState<List<List<Pair<String, String>>>>,
    queried: MutableState<Boolean>,
    context: Context,
    onNeedLogin: () -> Unit,
    call: (base: String, token: String, onSuccess: (Any?) -> Unit, onError: (Int, String) -> Unit) -> Unit,
) {
    // With no token, it goes straight to login and leaves loading, error and cards untouched.
    val token = prefs.accessToken
    if (token.isNullOrEmpty()) { onNeedLogin(); return }
    // The state is reset before the call starts. queried is not reset here, so after an earlier
    // success it stays true through later queries.
    loading.value = true
    error.value = ""
    cards.value = emptyList() // 新查询先清掉上一次的卡片，失败时页内只剩错误文字
    // The success path replaces cards with QueryApi.toCards(data) and marks queried. The failure
    // path keeps the now-empty cards, so only the error text shows.
    call(prefs.serverBase, token, { data ->
        loading.value = false
        cards.value = QueryApi.toCards(data)
        queried.value = true
    }, { code, msg ->
        loading.value = false
        error.value = msg
        // Only code 401 triggers the toast and the login redirect. Every other failure just leaves
        // msg on the page.
        if (code == 401) { Toast.makeText(context, msg, Toast.LENGTH_SHORT).show(); onNeedLogin() }
    })
}

/** 拍照写入缓存目录的文件，经 FileProvider 交给相机 */
private fun launchCamera(context: Context, cameraUri: MutableState<Uri?>, takePicture: ManagedActivityResultLauncher<Uri, Boolean>) {
    // The file name is fixed, so each new photo overwrites the previous one in the cache
    // directory.
    val file = File(context.cacheDir, "vin_photo.jpg")
    // FileProvider.getUriForFile needs the authority to match a provider declared for this package
    // with a path that covers cacheDir. If it does not match, it throws instead of returning a
    // Uri.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    // This has to be stored before launch, because the result callback has no other way to learn
    // the target Uri.
    cameraUri.value = uri
    takePicture.launch(uri)
}

/** 图片压缩后上传识别，识别出的 VIN 经同一规整填入输入框 */
private fun ocrVin(
    prefs: Prefs, context: Context, uri: Uri, vin: MutableState<String>,
    ocrLoading: MutableState<Boolean>, error: MutableState<String>, onNeedLogin: () -> Unit,
) {
    // The token check runs before any file is read, so an unauthenticated user is sent to login
    // without the image being opened.
    val token = prefs.accessToken
    if (token.isNullOrEmpty()) { onNeedLogin(); return }
    // Reads the whole image into memory. If openInputStream returns null, it returns quietly
    // without setting ocrLoading.
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return
    ocrLoading.value = true
    error.value = ""
    // The recognized text goes through setNormalizedVin, so OCR output gets the same uppercasing,
    // filtering and 17-character cut as typing. An empty error message is replaced with "未识别到
    // VIN". A 401 goes to login without the toast that queryCards shows.
    QueryApi.vinOcr(prefs.serverBase, token, QueryApi.prepareJpeg(bytes), "vin.jpg", onSuccess = {
        ocrLoading.value = false
        setNormalizedVin(vin, it)
    }, onError = { code, msg ->
        ocrLoading.value = false
        error.value = msg.ifEmpty { "未识别到 VIN" }
        if (code == 401) onNeedLogin()
    })
}

/** 查询结果：错误文字、无结果提示或每张结果表一张卡片 */
@Composable
internal fun QueryResultCards(error: String, queried: Boolean, cards: List<List<Pair<String, String>>>) {
    // The error text wins. "未查询到结果" appears only after a successful query that returned no cards.
    // Before the first query, nothing is shown.
    if (error.isNotEmpty()) Text(error, color = Color(0xFFD93025), fontSize = 13.sp)
    else if (queried && cards.isEmpty()) Text("未查询到结果", color = QTextGray, fontSize = 13.sp)
    // Each inner list becomes one card, in order, and each of its pairs becomes one row.
    cards.forEach { rows ->
        Card(colors = CardDefaults.cardColors(containerColor = Color.White), modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Rows whose key isHiddenKey accepts are dropped before layout. A card can
                // therefore end up empty if every row's key is hidden.
                rows.filter { !isHiddenKey(it.first) }.forEach { (k, v) ->
                    Row(Modifier.fillMaxWidth()) {
                        // The key column has a fixed 96dp width, so values line up across all rows
                        // and cards.
                        Text(prettyKey(k), color = QTextGray, fontSize = 13.sp, modifier = Modifier.width(96.dp))
                        // The value takes the remaining width and wraps there. It is bold only
                        // when isHighlightKey accepts the raw key, not the prettyKey label.
                        Text(v, color = QTextDark, fontSize = 13.sp, modifier = Modifier.weight(1f),
                            fontWeight = if (isHighlightKey(k)) FontWeight.Bold else FontWeight.Normal)
                    }
                }
            }
        }
    }
}
