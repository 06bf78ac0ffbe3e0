/*
 * Renders a phone-and-SMS-code sign-in form in Jetpack Compose and, on success, stores the
 * returned tokens in Prefs. On first composition a captcha is fetched through AuthApi.getCaptcha.
 * Answering it unlocks the request for an SMS code, which starts a 60-second countdown driven by a
 * LaunchedEffect keyed on the counter. Six code digits enable the login call, whose success path
 * hands off to persistLogin. Both legal checkboxes must be ticked before either the send button or
 * the login button is enabled, and the fixed review phone number skips the captcha and SMS steps
 * by filling in the fixed code.
 */
package input.jp.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import input.jp.app.data.AuthApi
import input.jp.app.data.Prefs
import kotlinx.coroutines.delay

/** 审核测试账号 */
const val REVIEW_TEST_PHONE: String = "13000000000"

/** 审核固定验证码 */
const val REVIEW_TEST_CODE: String = "123123"

/**
 * Palette shared by LoginScreen, LegalCheckRow and fieldColors, so changing one value restyles
 * every place that uses it.
 */
private val LoginBlue = Color(0xFF1A73E8)
private val LoginPageBg = Color(0xFFF5F6F8)
private val LoginTextDark = Color(0xFF1F1F1F)
private val LoginTextGray = Color(0xFF8A8F99)
private val LoginGreen = Color(0xFF34A853)

/**
 * After a successful login this calls onLoggedIn if it was supplied, otherwise onBack. showBack
 * only hides the header back button, so with a null onLoggedIn the flow still ends in onBack.
 */
@Composable
fun LoginScreen(
    prefs: Prefs,
    onBack: () -> Unit,
    onLoggedIn: (() -> Unit)? = null,
    showBack: Boolean = true,
) {
    val ctx = LocalContext.current
    val focusManager = LocalFocusManager.current
    // Trailing slashes are trimmed so each legal path gets exactly one separator: a serverBase
    // ending in "/" or "//" still yields origin + "/privacy".
    val origin = prefs.serverBase.trimEnd('/')
    val privacyUrl = "$origin/privacy"
    val userAgreementUrl = "$origin/user-agreement"

    // Plain remember keeps these values only while LoginScreen stays in composition, and they are
    // not saved across activity recreation.
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Seconds left before another SMS may be requested. The value 0 means no wait is pending and
    // is one of the conditions for enabling the send button.
    var countdown by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(false) }
    // An empty captchaId means no usable captcha is loaded, which keeps the send button disabled.
    var captchaId by remember { mutableStateOf("") }
    var captchaQuestion by remember { mutableStateOf("") }
    var captchaAnswer by remember { mutableStateOf("") }
    var agreedUserAgreement by remember { mutableStateOf(false) }
    var agreedPrivacy by remember { mutableStateOf(false) }
    // Recomputed on every recomposition, and it gates both the send button and the login button.
    val legalOk = agreedUserAgreement && agreedPrivacy

    // The old answer is cleared before loading, so an answer to the previous question is never
    // sent alongside the new captchaId. On failure captchaId is emptied, which disables sending
    // until a retry through the refresh button succeeds.
    fun refreshCaptcha() {
        captchaAnswer = ""
        captchaQuestion = "加载中…"
        AuthApi.getCaptcha(prefs.serverBase, { r ->
            captchaId = r.captchaId
            captchaQuestion = r.question
        }, { msg ->
            captchaId = ""
            captchaQuestion = "加载失败，点击换一题重试"
        })
    }

    // Keyed on Unit, so it runs once when LoginScreen enters composition and the first captcha
    // loads without a tap.
    LaunchedEffect(Unit) { refreshCaptcha() }

    // Derived on every recomposition. It switches the form between the normal captcha-and-SMS flow
    // and the fixed-code flow.
    val isReviewTestPhone = phone == REVIEW_TEST_PHONE

    // Reruns whenever phone changes and fills the fixed code when the review number is entered.
    // Digits typed into the code field afterwards stay until phone changes again.
    LaunchedEffect(phone) {
        if (phone == REVIEW_TEST_PHONE) code = REVIEW_TEST_CODE
    }

    // Each decrement changes the key, which cancels this effect and starts a new one that waits
    // another second. Starting at 60, the counter therefore reaches 0 after about 60 ticks and
    // then stops, because the effect sees 0 and does nothing. Setting countdown to 0 elsewhere
    // ends the ticking in the same way.
    LaunchedEffect(countdown) {
        if (countdown > 0) {
            delay(1000)
            countdown--
        }
    }

    // Requires exactly 11 characters beginning with 1. A 10-digit entry, or one starting with 2,
    // leaves both buttons disabled.
    val phoneValid = phone.length == 11 && phone.startsWith("1")

    // imePadding comes before verticalScroll so the scrollable area shrinks above the soft
    // keyboard. The tap detector clears focus from the text fields when empty space is tapped.
    Column(
        Modifier
            .fillMaxSize()
            .background(LoginPageBg)
            .imePadding()
            .pointerInput(Unit) {
                detectTapGestures(onTap = { focusManager.clearFocus() })
            }
            .verticalScroll(rememberScrollState()),
    ) {
        // ── 头部 ──
        Box(
            Modifier
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        listOf(Color(0xFF2B7DE9), Color(0xFF6BB3F2), LoginPageBg),
                    ),
                )
                .padding(horizontal = 20.dp, vertical = 16.dp),
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The row stays even when showBack is false, so the header keeps the same
                    // layout with the button hidden.
                    if (showBack) TextButton(onClick = onBack) {
                        Text("← 返回", color = Color.White, fontSize = 15.sp)
                    }
                }
                Column(
                    Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // A fixed-size rounded white badge holding a single bold glyph, centered above
                    // the title texts.
                    Box(
                        Modifier
                            .size(72.dp)
                            .clip(RoundedCornerShape(20.dp))
                            .background(Color.White.copy(alpha = 0.95f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("汽", color = LoginBlue, fontSize = 36.sp, fontWeight = FontWeight.Bold)
                    }
                    Text(
                        "汽配输入法",
                        color = Color.White,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        "专业汽配 · 智能输入 · 安全登录",
                        color = Color(0xEEFFFFFF),
                        fontSize = 14.sp,
                    )
                }
            }
        }

        // ── 登录卡片 ──
        Column(
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // 手机登录表单
            Card(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(2.dp),
            ) {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Text("手机验证码登录", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = LoginTextDark)
                    Text(
                        "未注册的手机号验证通过后将自动注册",
                        fontSize = 13.sp,
                        color = LoginTextGray,
                    )
                    // The length check runs on the raw input before non-digits are filtered out. A
                    // paste longer than 11 characters is therefore dropped entirely, while an
                    // 8-character entry such as "138-0013" is kept as "1380013".
                    OutlinedTextField(
                        value = phone,
                        onValueChange = {
                            if (it.length <= 11) {
                                phone = it.filter { c -> c.isDigit() }
                                // Setting code inside the same input event lets the login button
                                // enable on this recomposition. The LaunchedEffect on phone
                                // repeats the same assignment afterwards.
                                if (phone == REVIEW_TEST_PHONE) code = REVIEW_TEST_CODE
                            }
                        },
                        placeholder = { Text("手机号") },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = fieldColors(),
                    )
                    // Shown in place of the captcha row while the review number is entered.
                    if (isReviewTestPhone) {
                        Text(
                            "审核测试账号：验证码已自动填入，无需获取短信，可直接登录",
                            color = LoginGreen,
                            fontSize = 12.sp,
                            lineHeight = 18.sp,
                        )
                    }
                    // The captcha row is hidden for the review number. captchaId and captchaAnswer
                    // keep their values and return as they were if the number is edited.
                    if (!isReviewTestPhone) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = captchaQuestion.ifEmpty { "点击换一题加载" },
                                color = LoginBlue,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            Spacer(Modifier.width(10.dp))
                            // Accepts at most 4 raw characters, keeping only the digits. A blank
                            // answer keeps the send button disabled.
                            OutlinedTextField(
                                value = captchaAnswer,
                                onValueChange = {
                                    if (it.length <= 4) captchaAnswer = it.filter { c -> c.isDigit() }
                                },
                                placeholder = { Text("答案") },
                                modifier = Modifier.weight(1f),
                                singleLine = true,
                                shape = RoundedCornerShape(12.dp),
                                colors = fieldColors(),
                            )
                            // Also serves as the retry path after a load failure, because
                            // refreshCaptcha resets the question text and fetches again.
                            TextButton(onClick = { refreshCaptcha() }) {
                                Text("换一题", color = LoginBlue, fontSize = 13.sp)
                            }
                        }
                    }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Accepts at most 6 raw characters, keeping only the digits. canLogin
                        // needs exactly 6 digits, whether typed, auto-filled from debugCode or set
                        // to the review code.
                        OutlinedTextField(
                            value = code,
                            onValueChange = {
                                if (it.length <= 6) code = it.filter { c -> c.isDigit() }
                            },
                            placeholder = { Text("验证码") },
                            modifier = Modifier.weight(1f),
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp),
                            colors = fieldColors(),
                        )
                        Spacer(Modifier.width(8.dp))
                        // No send button is shown for the review number, because its code is
                        // already filled in.
                        if (!isReviewTestPhone) {
                            // countdown is set to 60 before the request starts, so the button
                            // disables at once and a second tap cannot fire while the request is
                            // in flight. Both outcomes load a new captcha, so the next send needs
                            // a fresh answer. On error the counter returns to 0, so the user can
                            // retry as soon as the new captcha is answered.
                            OutlinedButton(
                                onClick = {
                                    countdown = 60
                                    AuthApi.sendSms(
                                        prefs.serverBase,
                                        phone,
                                        captchaId,
                                        captchaAnswer.trim(),
                                        onSuccess = { r ->
                                            refreshCaptcha()
                                            if (r.debugCode != null) {
                                                // When the server returns a debugCode it is written
                                                // straight into the code field, so login can proceed
                                                // without reading an SMS.
                                                code = r.debugCode
                                                Toast.makeText(ctx, "验证码已发送（调试模式自动填入）", Toast.LENGTH_SHORT).show()
                                            } else {
                                                Toast.makeText(ctx, "验证码已发送", Toast.LENGTH_SHORT).show()
                                            }
                                        },
                                        onError = { msg ->
                                            countdown = 0
                                            refreshCaptcha()
                                            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
                                        },
                                    )
                                },
                                enabled = legalOk && phoneValid && countdown == 0 && !loading &&
                                    captchaId.isNotEmpty() && captchaAnswer.isNotBlank(),
                                shape = RoundedCornerShape(12.dp),
                            ) {
                                // Shows the remaining wait, for example "42s", and the request
                                // label once countdown is back at 0.
                                Text(if (countdown > 0) "${countdown}s" else "获取验证码", fontSize = 13.sp)
                            }
                        }
                    }
                }
            }

            // 协议同意
            Card(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(2.dp),
            ) {
                // Holds the two agreement rows. Their flags combine into legalOk, which gates
                // sending and login.
                Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                    Text(
                        "服务协议与隐私保护",
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp),
                        color = LoginTextDark,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // Ticking the row sets agreedUserAgreement, while tapping the link opens
                    // origin + "/user-agreement" outside the app.
                    LegalCheckRow(
                        checked = agreedUserAgreement,
                        onCheckedChange = { agreedUserAgreement = it },
                        text = "我已阅读并同意",
                        linkText = "《用户协议》",
                        onLinkClick = { openLegalUrl(ctx, userAgreementUrl) },
                    )
                    HorizontalDivider(color = LoginPageBg)
                    LegalCheckRow(
                        checked = agreedPrivacy,
                        onCheckedChange = { agreedPrivacy = it },
                        text = "我已阅读并同意",
                        linkText = "《隐私政策》",
                        onLinkClick = { openLegalUrl(ctx, privacyUrl) },
                    )
                    // Shown while either box is unticked, to explain why both buttons are
                    // disabled.
                    if (!legalOk) {
                        Text(
                            "请先阅读并勾选用户协议与隐私政策后再登录",
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                            color = Color(0xFFD93025),
                            fontSize = 12.sp,
                        )
                    }
                }
            }

            // Login does not check the captcha or whether an SMS was requested. Any six-digit code
            // with a valid phone and both agreements enables the button, and the server decides
            // the outcome.
            val canLogin = legalOk && phoneValid &&
                code.length == 6 && !loading

            // loading is set before the call and reset in both callbacks. Until then it disables
            // this button and the send button and switches the label to the in-progress text.
            Button(
                onClick = {
                    loading = true
                    AuthApi.login(
                        prefs.serverBase,
                        phone,
                        code,
                        onSuccess = { r ->
                            loading = false
                            persistLogin(
                                prefs,
                                ctx,
                                onLoggedIn,
                                onBack,
                                phone,
                                r.accessToken,
                                r.refreshToken,
                                "登录成功",
                            )
                        },
                        onError = { msg ->
                            loading = false
                            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
                        },
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                enabled = canLogin,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = LoginBlue,
                    disabledContainerColor = LoginBlue.copy(alpha = 0.35f),
                ),
            ) {
                // Switches to the in-progress label while loading is true.
                Text(
                    if (loading) "登录中…" else "登录 / 自动注册",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            // This notice always shows under the login button, whatever state the checkboxes are
            // in.
            Text(
                "登录即表示您同意我们按照用户协议与隐私政策处理您的个人信息",
                modifier = Modifier.fillMaxWidth(),
                color = LoginTextGray,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                lineHeight = 16.sp,
            )

            Text(
                "示例公司",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp),
                color = LoginTextGray,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Writes the phone number and both tokens into Prefs, then shows the message and navigates with
 * onLoggedIn, or with onBack when onLoggedIn is null. refreshToken may be null and is stored as
 * given.
 */
private fun persistLogin(
    prefs: Prefs,
    ctx: Context,
    onLoggedIn: (() -> Unit)?,
    onBack: () -> Unit,
    phone: String,
    accessToken: String,
    refreshToken: String?,
    message: String,
) {
    prefs.userPhone = phone
    prefs.accessToken = accessToken
    prefs.refreshToken = refreshToken
    // Recording agreement here is consistent with the form, because login can only be triggered
    // while both boxes are ticked.
    prefs.legalAgreed = true
    Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
    (onLoggedIn ?: onBack)()
}

/**
 * Hands the URL to whichever app handles ACTION_VIEW for it, leaving this screen's state
 * untouched.
 */
private fun openLegalUrl(ctx: Context, url: String) {
    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

@Composable
private fun LegalCheckRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    text: String,
    linkText: String,
    onLinkClick: () -> Unit,
) {
    // The whole row toggles the checkbox by inverting checked. The link text has its own
    // clickable, so a tap on it opens the document instead of toggling the box.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onCheckedChange(!checked) }
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Taps on the box itself go straight to onCheckedChange, matching what a tap on the rest
        // of the row does.
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = CheckboxDefaults.colors(checkedColor = LoginBlue),
        )
        // weight(1f) gives the label and link the remaining width beside the checkbox. Top
        // alignment keeps both texts on the same baseline start if the label wraps.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = text,
                color = LoginTextGray,
                fontSize = 13.sp,
            )
            Text(
                text = linkText,
                color = LoginBlue,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.clickable { onLinkClick() },
            )
        }
    }
}

/**
 * Shared by all three text fields so they use the same border and fill colors. It is composable
 * because OutlinedTextFieldDefaults.colors reads the current theme.
 */
@Composable
private fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = LoginBlue,
    unfocusedBorderColor = Color(0xFFE0E3E8),
    focusedContainerColor = Color(0xFFF8F9FB),
    unfocusedContainerColor = Color(0xFFF8F9FB),
)
