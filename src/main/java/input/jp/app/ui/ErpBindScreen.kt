/*
 * Lets the user bind an ERP account by phone number and SMS code, and shows whether one is already
 * bound. The screen's state lives in remembered variables, and the starting session and phone come
 * from Prefs. The flow runs in a fixed order: ErpApi.sendCode returns a validate id and starts a
 * 60-second countdown. ErpApi.login needs that id plus the typed code, and its session is saved
 * through Prefs before the form closes. Unbinding clears Prefs and reopens the form.
 */
package input.jp.app.ui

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import input.jp.app.data.ErpApi
import input.jp.app.data.Prefs
import kotlinx.coroutines.delay

/**
 * Shared palette for the screen; Blue is also reused by erpFieldColors for the focused field
 * border.
 */
private val Blue = Color(0xFF1A73E8)
private val Green = Color(0xFF34A853)
private val Orange = Color(0xFFF29900)
private val Red = Color(0xFFD93025)
private val PageBg = Color(0xFFF5F6F8)
private val TextDark = Color(0xFF1F1F1F)
private val TextGray = Color(0xFF8A8F99)

/**
 * 汽配旺旺 ERP 账号绑定页：短信验证码登录，凭证仅存手机本地。
 */
@Composable
fun ErpBindScreen(prefs: Prefs, onBack: () -> Unit) {
    val context = LocalContext.current
    // Read from Prefs only on first composition because of remember; null means no binding and
    // drives both the status text and which buttons appear.
    var session by remember { mutableStateOf<ErpApi.Session?>(prefs.erpSession()) }
    // An unbound user lands straight in the form; a bound user sees the form only after tapping
    // rebind.
    var editing by remember { mutableStateOf(session == null) }
    var phone by remember { mutableStateOf(prefs.getErpPhone() ?: "") }
    var code by remember { mutableStateOf("") }
    // Set only by a sendCode reply for the current phone; the login button stays disabled while it
    // is null, so a code must be requested first.
    var validateId by remember { mutableStateOf<String?>(null) }
    // Seconds left before another code may be requested; 0 means the send button can be enabled.
    var countdown by remember { mutableIntStateOf(0) }
    var sending by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }

    // The fields accept only digits, so this checks length and the leading 1 only; "13812345678"
    // passes, while a 10-digit number or one starting with 2 does not.
    val phoneValid = phone.length == 11 && phone.startsWith("1")

    // Keyed on countdown, so each decrement restarts the effect: set to 60, it waits a second,
    // becomes 59, relaunches, and so on until it reaches 0 and the effect does nothing. Leaving
    // the screen cancels it.
    LaunchedEffect(countdown) {
        if (countdown > 0) {
            delay(1000)
            countdown -= 1
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PageBg)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("‹ 返回", color = Blue) }
            Text("绑定汽配旺旺 ERP", color = TextDark, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }

        Card(
            colors = CardDefaults.cardColors(containerColor = Color.White),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "绑定状态",
                        color = TextDark,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f),
                    )
                    Text(
                        if (session != null) "已绑定" else "未绑定",
                        color = if (session != null) Green else Orange,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
                // session is a delegated var, so Kotlin cannot smart-cast it inside the branch;
                // that is why the fields are read with !!.
                if (session != null) {
                    Text(
                        "账号 ${maskErpPhone(session!!.phone)} · 门店 ${session!!.storeId}",
                        color = TextDark,
                        fontSize = 13.sp,
                    )
                    Text(
                        "键盘「OE 号查询」会显示本店库存的品质、产地与销售价；多个 OE 用逗号或换行分隔可批量查询并一键上屏。",
                        color = TextGray,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                    // Rebind and unbind are hidden while the form is open, so the two cards never
                    // offer conflicting actions at once.
                    if (!editing) {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            OutlinedButton(
                                onClick = { editing = true },
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(12.dp),
                            ) { Text("重新绑定", color = Blue) }
                            // Clears the stored binding first, then the local copies, and reopens
                            // the form with an empty phone so the next bind starts from scratch.
                            OutlinedButton(
                                onClick = {
                                    prefs.clearErpBinding()
                                    session = null
                                    editing = true
                                    phone = ""
                                    Toast.makeText(context, "已解除绑定", Toast.LENGTH_SHORT).show()
                                },
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(12.dp),
                            ) { Text("解除绑定", color = Red) }
                        }
                    }
                } else {
                    Text(
                        "绑定后，键盘「OE 号查询」除配件信息外还会显示本店库存的品质、产地与销售价，报价不用再切 ERP。",
                        color = TextGray,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                }
            }
        }

        if (editing) {
            Card(
                colors = CardDefaults.cardColors(containerColor = Color.White),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column(
                    Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text("汽配旺旺 ERP 账号", color = TextDark, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "使用汽配旺旺 ERP 的登录手机号，短信验证码登录",
                        color = TextGray,
                        fontSize = 12.sp,
                    )
                    OutlinedTextField(
                        value = phone,
                        onValueChange = {
                            val v = it.filter { ch -> ch.isDigit() }.take(11)
                            if (v != phone) {
                                phone = v
                                validateId = null
                                code = ""
                            }
                        },
                        placeholder = { Text("请输入手机号") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        modifier = Modifier.fillMaxWidth(),
                        colors = erpFieldColors(),
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = code,
                            onValueChange = { code = it.filter { ch -> ch.isDigit() }.take(6) },
                            placeholder = { Text("验证码") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp),
                            modifier = Modifier.weight(1f),
                            colors = erpFieldColors(),
                        )
                        Spacer(Modifier.width(8.dp))
                        // sending is set before the request so repeated taps cannot fire parallel
                        // requests. sentTo captures the number the code was requested for, so the
                        // reply can be compared against the field's value at reply time.
                        OutlinedButton(
                            onClick = {
                                sending = true
                                val sentTo = phone
                                ErpApi.sendCode(
                                    phone,
                                    onResult = { vid ->
                                        sending = false
                                        // A reply for a number edited since is dropped.
                                        if (phone != sentTo) return@sendCode
                                        validateId = vid
                                        countdown = 60
                                        Toast.makeText(context, "验证码已发送", Toast.LENGTH_SHORT).show()
                                    },
                                    onError = {
                                        sending = false
                                        Toast.makeText(context, it, Toast.LENGTH_LONG).show()
                                    },
                                )
                            },
                            enabled = phoneValid && countdown == 0 && !sending && !loading,
                            shape = RoundedCornerShape(12.dp),
                        ) {
                            Text(
                                if (countdown > 0) "${countdown}s" else "获取验证码",
                                color = Blue,
                                fontSize = 13.sp,
                            )
                        }
                    }
                    // Snapshot of validateId for this composition, so the enabled check and the
                    // click handler see the same value; the early return guards the null case.
                    val vid = validateId
                    Button(
                        onClick = {
                            if (vid == null) return@Button
                            loading = true
                            ErpApi.login(
                                phone = phone,
                                validateId = vid,
                                code = code,
                                onResult = { s ->
                                    loading = false
                                    prefs.saveErpSession(s)
                                    session = s
                                    editing = false
                                    code = ""
                                    validateId = null
                                    Toast.makeText(context, "绑定成功", Toast.LENGTH_SHORT).show()
                                },
                                onError = {
                                    loading = false
                                    Toast.makeText(context, it, Toast.LENGTH_LONG).show()
                                },
                            )
                        },
                        enabled = phoneValid && vid != null && code.length >= 4 && !loading,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Blue,
                            disabledContainerColor = Blue.copy(alpha = 0.35f),
                        ),
                    ) {
                        Text(
                            if (loading) "绑定中…" else "绑定",
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // Cancel appears only when a binding exists to fall back to; an unbound user
                    // stays in the form. Cancel drops the code and id but keeps the typed phone.
                    if (session != null) {
                        TextButton(
                            onClick = {
                                editing = false
                                code = ""
                                validateId = null
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("取消", color = TextGray) }
                    }
                    Text(
                        "验证码仅用于登录汽配旺旺 ERP。登录凭证保存在本机，不会上传到汽配输入法服务器。",
                        color = TextGray,
                        fontSize = 11.sp,
                        lineHeight = 16.sp,
                    )
                }
            }
        }

        // Bottom padding so the last card does not sit flush against the end of the scroll area.
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Masks an 11-character number to its first 3 and last 4 characters, so "13812345678" shows as
 * "138****5678". Any other length is returned unchanged.
 */
fun maskErpPhone(phone: String): String =
    if (phone.length == 11) phone.take(3) + "****" + phone.takeLast(4) else phone

/**
 * Shared styling for the phone and code fields: the same light fill whether focused or not, with
 * only the border color marking focus.
 */
@Composable
private fun erpFieldColors(): TextFieldColors =
    OutlinedTextFieldDefaults.colors(
        focusedContainerColor = Color(0xFFF8F9FB),
        unfocusedContainerColor = Color(0xFFF8F9FB),
        focusedBorderColor = Blue,
        unfocusedBorderColor = Color(0xFFE0E3E8),
    )
