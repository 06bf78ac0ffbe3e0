/*
 * Holds the app's welcome screen and the logged-in shell. MainShell keeps a tab index and an
 * optional page key; a non-null page replaces the tab area. needLogin, the account menu rows and
 * the keyboard's requests all work by setting that key. At start it runs a silent update check and
 * a dictionary sync on background threads. Update results are posted back through a main-looper
 * Handler into state that shows a dialog or a toast over everything. The settings page writes
 * straight into Prefs through property references.
 */
package input.jp.app.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import input.jp.app.data.AppUpdateManager
import input.jp.app.data.AppVersionApi
import input.jp.app.data.DictSync
import input.jp.app.data.Prefs
import kotlin.concurrent.thread
import kotlin.reflect.KMutableProperty0
import input.jp.app.ui.theme.Blue
import input.jp.app.ui.theme.PageBg
import input.jp.app.ui.theme.TextDark
import input.jp.app.ui.theme.TextGray
import input.jp.app.ui.theme.TextLight

/** 欢迎页：注册与登录两个入口 */
@Composable
fun OnboardingScreen(onSignUp: () -> Unit, onSignIn: () -> Unit) {
    // Centred column with the logo tile, name and tagline; the two buttons only call their
    // callbacks and keep no state here.
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(80.dp).clip(RoundedCornerShape(22.dp)).background(Blue), contentAlignment = Alignment.Center) {
            Text("汽", color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Bold)
        }
        Text("汽配输入法", color = TextDark, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text("VIN / OE 查询 · 拍照识别 · 快捷回复", color = TextGray, fontSize = 14.sp)
        Spacer(Modifier.height(24.dp))
        Button(onClick = onSignUp, modifier = Modifier.fillMaxWidth()) { Text("注册新账号") }
        OutlinedButton(onClick = onSignIn, modifier = Modifier.fillMaxWidth()) { Text("已有账号，登录") }
    }
}

/**
 * 登录后的主界面：底部标签页，其余页面（设置、词库、ERP、反馈、会员、登录）盖在标签页之上。
 */
@Composable
fun MainShell(
    prefs: Prefs,
    imeEnabled: Boolean,
    imeSelected: Boolean,
    resumeTick: Int,
    initialOpen: String?,
    initialFromKeyboard: Boolean,
    onConsumeOpen: () -> Unit,
    onLogout: () -> Unit,
    onOpenImeSettings: () -> Unit,
    onPickIme: () -> Unit,
    onFinish: () -> Unit,
) {
    val context = LocalContext.current
    // Worker threads hand results to Compose state through this main-looper Handler; remember
    // keeps one instance across recompositions.
    val handler = remember { Handler(Looper.getMainLooper()) }
    // 0 is home, 1 VIN, 2 OE and 3 phrases; any other value shows the account tab.
    var tab by remember { mutableStateOf(0) }
    // Null shows the tabs; a key not handled in the when below also falls back to them.
    var page by remember { mutableStateOf<String?>(null) }
    // Holds the update found together with whether the user asked for the check, and the dialog
    // receives both.
    var update by remember { mutableStateOf<Pair<AppVersionApi.VersionInfo, Boolean>?>(null) }
    var updateToast by remember { mutableStateOf<String?>(null) }
    val needLogin = { page = "login" }

    // The check runs off the main thread; a network failure counts as no result.
    fun checkUpdate(manual: Boolean) {
        thread(isDaemon = true, name = "qp-app-update-check") {
            // Any exception from either check becomes null, which the posted block treats as a
            // failure.
            val r = runCatching {
                if (manual) AppUpdateManager.checkManual(context, prefs) else AppUpdateManager.checkSilent(context, prefs)
            }.getOrNull()
            handler.post {
                // A result worth prompting opens the dialog for either kind of check. Otherwise
                // only a manual check reports back: a failure message when r is null, or 已是最新版本
                // when nothing needs prompting. This keeps the silent start-up check quiet.
                if (r != null && r.shouldPrompt) update = r.info to manual
                else if (manual) updateToast = if (r == null) "检查更新失败，请稍后重试" else "已是最新版本"
            }
        }
    }
    // Keyed on Unit, so it runs once when MainShell enters composition rather than on every
    // recomposition.
    LaunchedEffect(Unit) { checkUpdate(manual = false) }
    // The cloud dictionaries are checked once at start too, beside the silent update check.
    LaunchedEffect(Unit) { thread(isDaemon = true, name = "qp-dict-sync") { DictSync.checkAndApply(context.applicationContext, prefs) } }

    // Requests from the keyboard, checked again on every resume: the keyboard may have dropped an
    // expired login, and a login it asked for sends the user back to it.
    LaunchedEffect(initialOpen, resumeTick) {
        // The feedback request is acted on and consumed before the login check, so it is set even
        // when the next line logs out.
        if (initialOpen == "feedback") { page = "feedback"; onConsumeOpen() }
        // A dropped login ends the effect here and leaves any pending redirect untouched.
        if (!prefs.isLoggedIn) { onLogout(); return@LaunchedEffect }
        // Reads as (initialOpen is login and it came from the keyboard) or (the saved redirect is
        // login). Either case clears the redirect and then calls onFinish, so a later resume does
        // not finish again.
        if (initialOpen == "login" && initialFromKeyboard || prefs.appRedirectAfterLogin == "login") {
            prefs.appRedirectAfterLogin = null
            onConsumeOpen()
            onFinish()
        }
    }

    // The dialog and the toast are drawn after the page content, so they sit above it.
    Box(Modifier.fillMaxSize().background(PageBg)) {
        // Each page's back action sets page to null, which returns to whichever tab was open,
        // because tab is kept.
        when (page) {
            "login" -> LoginScreen(prefs = prefs, onBack = { page = null }, onLoggedIn = { page = null }, showBack = true)
            "settings" -> InputSettingsScreen(prefs) { page = null }
            "dicts" -> DictsScreen(prefs) { page = null }
            "erp" -> ErpBindScreen(prefs) { page = null }
            "feedback" -> FeedbackScreen(prefs) { page = null }
            "member" -> MemberScreen(prefs, { page = null }, needLogin)
            else -> Column(Modifier.fillMaxSize()) {
                // Weight 1 lets the tab content fill the space above the nav bar.
                Box(Modifier.weight(1f)) {
                    when (tab) {
                        0 -> HomeTab(imeEnabled, imeSelected, onOpenImeSettings, onPickIme)
                        1 -> VinQueryScreen(prefs, needLogin)
                        2 -> OeQueryScreen(prefs, needLogin)
                        3 -> PhrasesScreen(prefs)
                        else -> AccountTab(prefs, AppUpdateManager.currentVerName(context), { page = it }, { checkUpdate(manual = true) }) {
                            // Stored login data is cleared before onLogout runs, so the caller
                            // reacts to an already logged-out state.
                            prefs.logout()
                            onLogout()
                        }
                    }
                }
                // Tapping the nav bar only changes tab; page stays null.
                MainNavBar(tab) { tab = it }
            }
        }
        // Dismissing sets update to null, which removes the dialog.
        update?.let { (info, manual) -> AppUpdateDialog(prefs, info, manual) { update = null } }
        // The toast is removed the same way, by clearing its message.
        updateToast?.let { AppUpdateToast(it) { updateToast = null } }
    }
}

/** 首页：输入法启用与选用状态 */
@Composable
private fun HomeTab(imeEnabled: Boolean, imeSelected: Boolean, onOpenImeSettings: () -> Unit, onPickIme: () -> Unit) {
    // The ready line appears only when the IME is both enabled and selected.
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("汽配输入法", color = TextDark, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        WhiteCard {
            Text("输入法设置", color = TextDark, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            ImeStepRow("第一步：在系统设置中启用汽配输入法", imeEnabled, "去启用", onOpenImeSettings)
            ImeStepRow("第二步：切换为当前输入法", imeSelected, "去切换", onPickIme)
        }
        if (imeEnabled && imeSelected) Text("输入法已就绪，可在任意输入框中使用", color = QGreen, fontSize = 14.sp)
    }
}

@Composable
private fun ImeStepRow(label: String, done: Boolean, action: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = TextDark, fontSize = 14.sp, modifier = Modifier.weight(1f))
        // A finished step shows 已完成 in place of its action button.
        if (done) Text("已完成", color = QGreen, fontSize = 13.sp)
        else TextButton(onClick = onClick) { Text(action, color = Blue) }
    }
}

/** 我的：账号、各功能入口、版本更新、退出登录 */
@Composable
private fun AccountTab(prefs: Prefs, verName: String, onOpen: (String) -> Unit, onCheckUpdate: () -> Unit, onLogout: () -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        WhiteCard {
            Text("当前账号", color = TextGray, fontSize = 13.sp)
            // A missing phone number shows as an empty line.
            Text(prefs.userPhone ?: "", color = TextDark, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        WhiteCard {
            // These page keys must match the ones MainShell's when handles, or the tap falls back
            // to the tab view.
            listOf(
                "会员中心" to "member", "输入设置" to "settings", "词库管理" to "dicts",
                "ERP 绑定" to "erp", "意见反馈" to "feedback",
            ).forEach { (label, page) -> MenuRow(label, "›") { onOpen(page) } }
            // Shows the installed version and starts a manual update check, which reports back
            // even when nothing is new.
            MenuRow("版本更新", "V$verName", onCheckUpdate)
        }
        OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) { Text("退出登录", color = Color(0xFFD93025)) }
    }
}

@Composable
private fun MenuRow(label: String, trailing: String, onClick: () -> Unit) {
    // The whole row is the click target, and because padding comes after clickable it lies inside
    // the touch area.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = TextDark, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Text(trailing, color = TextLight, fontSize = 14.sp)
    }
}

@Composable
private fun WhiteCard(content: @Composable ColumnScope.() -> Unit) {
    // A white, full-width card that lays out its content as a padded column spaced 8 dp.
    Card(colors = CardDefaults.cardColors(containerColor = Color.White), modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

/** 输入设置：键盘读取的各项开关 */
@Composable
private fun InputSettingsScreen(prefs: Prefs, onBack: () -> Unit) {
    // Local copies of three prefs drive the enabled state of dependent controls; the switches
    // themselves write Prefs directly.
    var fuzzy by remember { mutableStateOf(prefs.fuzzyEnabled) }
    var correction by remember { mutableStateOf(prefs.correctionEnabled) }
    var level by remember { mutableStateOf(prefs.correctionLevel) }
    Column(
        Modifier.fillMaxSize().background(PageBg).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("‹ 返回", color = Blue) }
            Text("输入设置", color = TextDark, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        WhiteCard {
            SettingSwitch("九宫格键盘", prefs::nineKeyEnabled)
            SettingSwitch("九宫格音节选择面板", prefs::t9SyllablePanelEnabled)
            SettingSwitch("按键振动", prefs::hapticEnabled)
        }
        WhiteCard {
            // onChange keeps fuzzy in step, so the seven detail switches below enable or grey out
            // at once.
            SettingSwitch("模糊音", prefs::fuzzyEnabled) { fuzzy = it }
            // Turning fuzzy off only disables these switches; their stored values are kept.
            SettingSwitch("z↔zh  c↔ch  s↔sh", prefs::fuzzyRetroflex, fuzzy)
            SettingSwitch("an↔ang  en↔eng", prefs::fuzzyNasal, fuzzy)
            SettingSwitch("n↔l", prefs::fuzzyNL, fuzzy)
            SettingSwitch("f↔h", prefs::fuzzyFH, fuzzy)
            SettingSwitch("j/q/x 模糊", prefs::fuzzyJqx, fuzzy)
            SettingSwitch("l↔r", prefs::fuzzyRL, fuzzy)
            SettingSwitch("零声母模糊", prefs::fuzzyZeroInitial, fuzzy)
        }
        WhiteCard {
            SettingSwitch("错别字纠正", prefs::correctionEnabled) { correction = it }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("纠正力度", color = TextDark, fontSize = 14.sp)
                // A chip tap saves the level only while correction is on. With correction off the
                // tap is ignored and the highlighted chip stays.
                listOf("weak" to "弱", "medium" to "中", "strong" to "强").forEach { (v, label) ->
                    MatchChip(label, level == v) { if (correction) { level = v; prefs.correctionLevel = v } }
                }
            }
        }
        WhiteCard { SettingSwitch("汽配行业场景词库", prefs::industryScene) }
    }
}

@Composable
private fun SettingSwitch(label: String, pref: KMutableProperty0<Boolean>, enabled: Boolean = true, onChange: (Boolean) -> Unit = {}) {
    // Reads the property once, when first composed. set then updates the local state, writes the
    // property and calls onChange, in that order.
    var on by remember { mutableStateOf(pref.get()) }
    val set = { v: Boolean -> on = v; pref.set(v); onChange(v) }
    // When enabled is false, both the row click and the Switch are inert.
    Row(
        Modifier.fillMaxWidth().clickable(enabled = enabled) { set(!on) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = if (enabled) TextDark else TextLight, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Switch(checked = on, onCheckedChange = set, enabled = enabled)
    }
}
