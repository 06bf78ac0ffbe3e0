/*
 * Drives MainActivity under Robolectric through a Compose semantics host, one test per app job,
 * with Prefs pointed at StandInServer before each launch. Helpers find nodes by their visible text
 * or placeholder, then climb to the nearest ancestor that can be typed into or clicked, so a field
 * can be addressed by its label or by its current text. Network replies arrive off the main
 * thread, so checks that follow a request poll through waitUntil, which pumps the looper and
 * frames. The calls must run in the order setUp, then an optional signIn, then launch; the host
 * and activity helpers fail before launch.
 */
package input.jp.app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper.getMainLooper
import android.provider.MediaStore
import android.provider.Settings
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.RuntimeEnvironment
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.StandInWxApi
import com.zenvatix.engine.VinValidator
import input.jp.app.data.Prefs
import input.jp.app.wxapi.WXPayEntryActivity
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import standin.ComposeHost
import standin.StandInServer

/** The Compose app (jobs A1–A12) from MainActivity's launcher intent, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * A getter, so each use reads the Robolectric application of the running test.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var prefs: Prefs
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var host: ComposeHost
    /**
     * Valid only after launch has assigned controller; earlier use throws because the lateinit is
     * uninitialised.
     */
    private val activity get() = controller.get()

    /**
     * The server must be started and its base URLs stored before launch, because the app reads
     * them from Prefs when it starts.
     */
    @Before fun setUp() {
        prefs = Prefs(app)
        prefs.serverBase = StandInServer.start()
        prefs.erpBase = StandInServer.erpBase
    }

    /**
     * The host exists only if the test called launch. The WeChat flag and the server are reset so
     * that one test's payment or release state cannot reach the next test.
     */
    @After fun tearDown() {
        if (::host.isInitialized) host.close()
        StandInWxApi.wxInstalledForTest = false
        StandInServer.stop()
    }

    /**
     * Puts a phone and a server-issued token in Prefs before launch, so the app starts signed in
     * and skips onboarding.
     */
    private fun signIn(phone: String = "13800138000") {
        prefs.userPhone = phone
        prefs.accessToken = StandInServer.signIn(phone)
    }

    /**
     * Only Boolean and String extras are supported; any other value type fails the String cast.
     */
    private fun launch(vararg extras: Pair<String, Any>) {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The cast is needed because putExtra is overloaded and the Pair value is typed Any.
        extras.forEach { (k, v) -> if (v is Boolean) intent.putExtra(k, v) else intent.putExtra(k, v as String) }
        // setup() runs create, start and resume, so the Compose content exists before the host
        // wraps it.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // The clock callback makes host time and the main looper advance together, so delayed
        // posts, such as the one-second code countdown, fire when the test advances frames.
        host = ComposeHost(480, 1100, 1f, Dispatchers.Main, { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(it)) },
            activity.composeContent!!)
        // Fifty milliseconds lets the first frames compose before any node lookup.
        host.advance(50)
    }

    /** Pumps the main looper and frames until [text] shows (network replies arrive on background threads). */
    private fun waitFor(text: String, substring: Boolean = false, gone: Boolean = false) =
        waitUntil("'$text'") { host.exists(text, substring) != gone }

    /**
     * The deadline is wall-clock time, so a hung request fails after 20 seconds. On failure, the
     * message lists every text currently shown.
     */
    private fun waitUntil(what: String = "", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; shown: " + texts() }
            // Sleeping gives background threads time to post their results; advancing one 16 ms
            // frame then delivers and draws them.
            Thread.sleep(20); host.advance(16)
        }
    }

    /**
     * Gathers both static Text and the contents of editable fields, so the captcha question and
     * the typed values can both be searched.
     */
    private fun texts() = host.allNodes().flatMap { n ->
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }

    /** The editable field holding [label] (its placeholder or its text). */
    private fun field(label: String): SemanticsNode {
        var n: SemanticsNode? = host.find(label)
        // Stops at the first node, starting from the match itself, that accepts SetText. A match
        // with no such ancestor makes the lookup fail with the label in the message.
        while (n != null && n.config.getOrNull(SemanticsActions.SetText) == null) n = n.parent
        return n ?: error("no field at '$label'")
    }

    private fun type(label: String, value: String) {
        // SetText replaces the whole content, and the app may filter it. Later lookups must use
        // the filtered value as the label, as when "06h-1" is found again as "06H1".
        field(label).config[SemanticsActions.SetText].action!!(AnnotatedString(value)); host.advance(16)
    }

    /** The clickable node holding [text] (a Button's label sits inside the button). */
    private fun enabled(text: String): Boolean {
        var n: SemanticsNode? = host.find(text)
        // Climbs from the matched text to its clickable ancestor. A label that is not inside
        // anything clickable counts as not enabled.
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        return n != null && n.config.getOrNull(SemanticsProperties.Disabled) == null
    }

    private fun fieldText(label: String) = field(label).config[SemanticsProperties.EditableText].text

    /** Ticks both agreement boxes (the row's centre may fall on its link). */
    private fun agree() = host.allNodes().filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }.forEach { host.click(it) }

    private fun openMine(item: String) { host.click("我的"); host.click(item) }

    /**
     * Swaps the ninth character (index 8) of a fixed VIN for the check digit that VinValidator
     * computes, which gives a VIN that passes the local check. A null digit fails the test through
     * !!.
     */
    private fun vin(): String {
        val v = "LSVAB2180E2123456"
        return v.replaceRange(8, 9, VinValidator.checkDigit(v)!!.toString())
    }

    // ─── A1 onboarding → login ───

    @Test fun a1_onboardingToLoginWithCaptchaSmsCodeAndAgreements() {
        launch()
        // This choice must record "login" as the auth redirect, and the screen it opens must offer
        // a back arrow.
        host.click("已有账号，登录")
        assertEquals("login", prefs.authRedirect)
        assertTrue(host.exists("← 返回"))
        type("手机号", "13800138000")
        // The question has the form "a + b = ?". Splitting on spaces gives [a, +, b, =, ?], so "3
        // + 4 = ?" is answered with "7".
        val q = texts().first { it.matches(Regex("\\d+ \\+ \\d+ = \\?")) }
        type("答案", q.split(" ").let { (it[0].toInt() + it[2].toInt()).toString() })
        assertFalse("agreements unchecked", enabled("获取验证码"))
        agree()
        assertFalse(host.exists("请先阅读并勾选用户协议与隐私政策后再登录"))
        host.click("获取验证码")
        // Requesting a code starts a 60-second countdown. After advancing 1000 ms, the countdown
        // must read 59s.
        assertTrue(host.exists("60s"))
        waitToast("验证码已发送（调试模式自动填入）")
        // The third editable field receives the six-digit code that is filled in automatically.
        assertEquals(6, fieldTextAt(2).length)
        host.advance(1000)
        assertTrue(host.exists("59s"))
        host.click("登录 / 自动注册")
        waitFor("首页")
        assertEquals("13800138000", prefs.userPhone)
        assertTrue(prefs.legalAgreed)
    }

    private fun waitToast(text: String) = waitUntil("toast '$text'") { ShadowToast.getTextOfLatestToast() == text }

    private fun fieldTextAt(i: Int) = host.allNodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }[i]
        .config[SemanticsProperties.EditableText].text

    @Test fun a1_rulesPhoneCaptchaGatingReviewPhoneAndLegalLinks() {
        launch()
        // A new registration sets authRedirect to "register", the counterpart of the login path.
        host.click("注册新账号")
        assertEquals("register", prefs.authRedirect)
        agree()
        type("答案", "99")
        // A ten-digit number that does not start with 1 keeps the send button disabled, even with
        // the agreements ticked and the captcha answered.
        type("手机号", "2380013800")
        assertFalse("bad phone", enabled("获取验证码"))
        type("2380013800", "13800138000")
        assertTrue(enabled("获取验证码"))
        // Clearing the captcha answer disables sending again. With no code entered, login also
        // stays disabled.
        type("99", "")
        assertFalse("no captcha answer", enabled("获取验证码"))
        assertFalse("no code", enabled("登录 / 自动注册"))
        // The review test phone fills the fixed code and hides captcha and SMS.
        type("13800138000", REVIEW_TEST_PHONE)
        assertEquals(REVIEW_TEST_CODE, fieldText(REVIEW_TEST_CODE))
        assertFalse(host.exists("换一题") || host.exists("获取验证码"))
        host.click("《隐私政策》")
        // The privacy link opens an external view of serverBase plus "/privacy".
        assertEquals(Uri.parse(prefs.serverBase + "/privacy"), shadowOf(activity).nextStartedActivity.data)
        host.click("登录 / 自动注册")
        waitFor("首页")
    }

    // ─── A2 main shell ───

    @Test fun a2_tabsAndImeSetupStatus() {
        signIn(); launch()
        host.click("去启用")
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        val imm = app.getSystemService(InputMethodManager::class.java)
        // Registers this package's input method as enabled and then as the default, which are the
        // two conditions the setup screen checks.
        shadowOf(imm).setEnabledInputMethodInfoList(listOf(InputMethodInfo(app.packageName, "input.jp.app.ime.QpInputMethodService", "汽配输入法", null)))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, app.packageName + "/.ime.QpInputMethodService")
        // Pausing and resuming makes the screen read the IME state again; both steps must then
        // show as done.
        controller.pause().resume(); host.advance(16)
        assertEquals(2, host.findAll("已完成").size)
        assertTrue(host.exists("输入法已就绪，可在任意输入框中使用"))
        host.click("我的")
        assertTrue(host.exists("13800138000"))
    }

    // ─── A3 VIN query ───

    @Test fun a3_vinNormaliseCheckQueryAndCameraAlbumOcr() {
        signIn(); launch()
        host.click("VIN查询")
        val v = vin()
        // The field must come back as exactly v. The leading space, the hyphen and the letters i,
        // o and q are dropped, the case is raised, and the trailing "999" past 17 characters is
        // cut off.
        type("请输入 17 位 VIN", " " + v.lowercase().take(8) + "-ioq" + v.lowercase().drop(8) + "999")
        assertEquals(v, fieldText(v))
        assertTrue(host.exists("本地校验通过", substring = true))
        host.click("查 询")
        waitFor("上汽大众")
        assertTrue(host.exists("车架号"))
        // A '0' in the check-digit position makes the local check fail, and the message names
        // position 9.
        type(v, v.take(8) + "0" + v.drop(9))
        assertTrue(host.exists("第9位校验不通过", substring = true))
        // a failed query drops the previous VIN's card: only the server's message shows
        host.click("查 询")
        waitFor("车架号校验位不符，请核对")
        assertFalse(host.exists("上汽大众"))
        type(v.take(8) + "0" + v.drop(9), "")

        // Camera: a photo of the VIN written to the FileProvider uri, then recognised.
        host.click("拍照识别")
        // The capture intent carries an EXTRA_OUTPUT uri. The photo is written to the cache file
        // with that uri's last path segment, so the app reads the file it asked for.
        val shot = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
        val out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        vinPhoto(File(app.cacheDir, out.lastPathSegment!!), v)
        // A RESULT_OK with no data Intent is enough for a capture, because the image is already at
        // the output uri.
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null)
        waitUntil { fieldTextAt(0) == v }

        type(v, "")
        host.click("相册识别")
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals("image/*", pick.intent.type)
        val f = vinPhoto(File(app.cacheDir, "album.jpg"), v)
        // For the album, the picked image arrives as the result Intent's data uri.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        waitUntil { fieldTextAt(0) == v }
    }

    /**
     * Draws the text in black, bold monospaced 56-point type, on a white 900×140 image, then saves
     * it as a JPEG so that OCR has a clean single line to read.
     */
    private fun vinPhoto(f: File, text: String): File {
        val img = BufferedImage(900, 140, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply {
            color = Color.WHITE; fillRect(0, 0, 900, 140)
            color = Color.BLACK; font = Font(Font.MONOSPACED, Font.BOLD, 56); drawString(text, 40, 92); dispose()
        }
        ImageIO.write(img, "jpg", f)
        return f
    }

    // ─── A4 OE query ───

    @Test fun a4_oeFilterMinimumExactFuzzyAndSubQueries() {
        signIn(); launch()
        host.click("OE查询")
        // The field drops the hyphen and raises the case, leaving "06H1". At four characters, that
        // is below the five-character minimum for a query.
        type("OE 号", "06h-1")
        assertEquals("06H1", fieldText("06H1"))
        assertFalse("under 5 characters", enabled("查 询"))
        type("06H1", "17220")
        // A fuzzy match on "17220" must return both the hyphenated form and the unhyphenated form.
        host.click("模糊匹配")
        host.click("查 询")
        waitFor("17220-5AA-A00")
        assertTrue(host.exists("17220R5AA01"))
        type("17220", "06h 115.562")
        host.click("精确匹配")
        host.click("查 询")
        // An exact query for "06H115562" (normalised from "06h 115.562") must remove the earlier
        // fuzzy results.
        waitFor("17220R5AA01", gone = true)
        assertTrue(host.exists("06H115562"))
        host.click("查互换件")
        waitFor("互换件（3）")
        host.click("查适配车型")
        waitFor("适配车型（4）")
        // An expired login (HTTP 401) opens the login screen.
        prefs.accessToken = "expired"
        host.click("查 询")
        waitFor("手机验证码登录")
    }

    // ─── A5 quick-reply phrases ───

    @Test fun a5_phrasesAddDragDelete() {
        signIn(); launch()
        host.click("快捷短语")
        // The list starts as the defaults, so their first three entries predict the order after
        // each edit.
        val first = Prefs.DEFAULT_PHRASES
        type("输入新的快捷短语", "明天上午发货")
        host.click("添加")
        assertEquals("明天上午发货", prefs.phrases().last())
        // Dragging the first handle down 100 px swaps the first two entries: [a, b, c] becomes [b,
        // a, c]. Deleting the new first entry then leaves [a, c].
        host.drag(host.findAll("≡")[0], 100f)
        assertEquals(listOf(first[1], first[0], first[2]), prefs.phrases().take(3))
        host.click(host.findAll("✕")[0])
        assertEquals(listOf(first[0], first[2]), prefs.phrases().take(2))
    }

    // ─── A6 input settings ───

    @Test fun a6_inputSettingsWriteThePrefsTheKeyboardReads() {
        signIn(); launch()
        openMine("输入设置")
        // Each click toggles a setting from its default, so the asserts below imply which defaults
        // were on and which were off.
        host.click("九宫格键盘"); host.click("九宫格音节选择面板"); host.click("按键振动")
        host.click("n↔l"); host.click("汽配行业场景词库"); host.click("强")
        assertTrue(prefs.nineKeyEnabled && prefs.fuzzyNL && prefs.industryScene)
        assertFalse(prefs.t9SyllablePanelEnabled || prefs.hapticEnabled)
        assertEquals("strong", prefs.correctionLevel)
        // Once fuzzy matching is turned off, clicking a pair toggle does not turn that pair on.
        host.click("模糊音")
        host.click("f↔h")
        assertFalse("pairs are off while fuzzy is off", prefs.fuzzyEnabled || prefs.fuzzyFH)
        // With correction turned off, picking another strength leaves the stored level at
        // "strong".
        host.click("错别字纠正"); host.click("弱")
        assertEquals("strong", prefs.correctionLevel)
        assertFalse(prefs.correctionEnabled)
    }

    // ─── A7 dictionaries ───

    @Test fun a7_dictsScreenSyncsPublishedPack() {
        // Publishes a one-line tab-separated pack before launch, so the start-up sync finds
        // version 1 of "parts" waiting.
        StandInServer.publishDict("parts", "刹车片\tsha che pian\t900\n".toByteArray())
        signIn(); launch()
        // the app's start applies it before 词库管理 is opened, which then reports it current
        waitUntil("sync at start") { prefs.dictGeneration == 1L }
        assertEquals(mapOf("parts" to 1), prefs.dictVersions())
        openMine("词库管理")
        waitFor("已是最新", substring = true)
        assertTrue(host.exists("行业配件") && host.exists("v1"))
        assertEquals(1L, prefs.dictGeneration)
    }

    // ─── A8 ERP binding ───

    @Test fun a8_erpBindAndUnbind() {
        signIn(); launch()
        openMine("ERP 绑定")
        type("请输入手机号", "13800138000")
        host.click("获取验证码")
        waitFor("60s")
        // The code is read back from the server by phone number, and !! fails the test if none was
        // issued.
        type("验证码", StandInServer.erpSmsCode("13800138000")!!)
        host.click("绑定")
        waitFor("已绑定")
        assertEquals("S001", prefs.erpSession()!!.storeId)
        // The bound state must show the phone masked to its first three and last four digits,
        // together with the store ID.
        assertTrue(host.exists("账号 138****8000 · 门店 S001"))
        host.click("解除绑定")
        // Unbinding clears the session at once, with no wait for the network.
        assertNull(prefs.erpSession())
        assertTrue(host.exists("未绑定"))
    }

    // ─── A9 feedback (opened from the keyboard) ───

    @Test fun a9_feedbackFromKeyboardWithLimits() {
        // The "open" extra must route straight to the feedback screen.
        signIn(); launch("open" to "feedback")
        waitFor("反馈类型")
        assertFalse(enabled("提交反馈"))
        host.click("缺词")
        type("请输入反馈内容…", "x".repeat(500))
        assertTrue(host.exists("500/500"))
        // Typing 501 characters leaves 500, so longer input is cut to the limit.
        type("x".repeat(500), "x".repeat(501))
        assertEquals(500, fieldText("x".repeat(500)).length)
        type("x".repeat(500), "变速箱油底壳")
        // Fifty-one characters are rejected as a whole rather than cut, so the contact field stays
        // empty.
        type("手机号或邮箱（选填，方便我们联系你）", "1".repeat(51))
        assertEquals("", fieldTextAt(1))
        type("手机号或邮箱（选填，方便我们联系你）", "13800138000")
        host.click("提交反馈")
        waitFor("我的")
        // The submitted text and the contact field map to the "word" and "comment" keys, and the
        // chosen type maps to "missing_word".
        val fb = StandInServer.feedback.single()
        assertEquals("变速箱油底壳", fb.getString("word"))
        assertEquals("missing_word", fb.getString("issue_type"))
        assertEquals("13800138000", fb.getString("comment"))
    }

    // ─── A10 membership ───

    @Test fun a10_memberInfoPlansWechatStandInAndPayCallback() {
        signIn(); launch()
        openMine("会员中心")
        waitFor("免费次数剩余 10/10")
        assertTrue(host.exists("¥29.90"))
        host.click("微信支付")
        // With no WeChat present, payment fails before any order is paid.
        waitFor("未安装微信，无法支付，订单未支付")
        // WeChat present (test's own call): the callback activity confirms, the server says unpaid.
        StandInWxApi.wxInstalledForTest = true
        host.click("微信支付")
        waitFor("等待微信支付结果…")
        assertTrue(host.exists("处理中…"))
        // Starts the callback activity with the response extras it reads. The server then still
        // reports the order unpaid.
        val resp = Intent(app, WXPayEntryActivity::class.java).putExtra(BaseResp.EXTRA_TYPE, 5).putExtra(BaseResp.EXTRA_ERR_CODE, 0)
        Robolectric.buildActivity(WXPayEntryActivity::class.java, resp).create()
        waitFor("订单未支付")
        // The server's mock flag (test's own call): paid through mock-pay, info refreshed.
        StandInServer.mockPayEnabled = true
        host.click("微信支付")
        waitFor("会员：月度会员")
        assertTrue(host.exists("支付成功，会员已开通"))
    }

    // ─── A11 app update ───

    @Test fun a11_silentPromptDismissManualDownloadAndInstall() {
        val apk = "apk-bytes".repeat(1000).toByteArray()
        // Publishing version code 2 before launch lets the silent start-up check show the prompt
        // without the user asking.
        StandInServer.publishRelease(2, "1.1.0", apk, "修复问题")
        signIn(); launch()
        waitFor("发现新版本 V1.1.0")
        host.click("稍后")
        host.advance(100)
        // Dismissing stores the version code, so the same release is not prompted again.
        assertEquals(2, prefs.dismissedAppVerCode)
        assertFalse(host.exists("发现新版本 V1.1.0"))
        // Install permission must be granted for the update to go on to the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        openMine("版本更新")
        waitFor("取消")
        host.click("立即更新")
        var install: Intent? = null
        waitUntil("installer") { install = shadowOf(activity).nextStartedActivity; install != null }
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The downloaded file must match the published bytes exactly.
        assertEquals(apk.toList(), File(app.cacheDir, "apk/zenvatix-update.apk").readBytes().toList())
    }

    @Test fun a11_manualCheckCurrentOrFailingAndForcedUpdateNotDismissable() {
        // A release with code 1 makes the manual check report that the app is up to date.
        StandInServer.publishRelease(1, "1.0.0", ByteArray(10))
        signIn(); launch()
        openMine("版本更新")
        waitToast("已是最新版本")
        // Nothing listens on port 1 of the loopback address, so the check fails and shows a toast.
        prefs.serverBase = "http://127.0.0.1:1"
        host.click("版本更新")
        waitToast("检查更新失败，请稍后重试")
        prefs.serverBase = StandInServer.base
        // A forced release shows neither cancel nor later, and tapping elsewhere leaves the dialog
        // open.
        StandInServer.publishRelease(3, "2.0.0", ByteArray(10), force = true)
        host.click("版本更新")
        waitFor("发现新版本 V2.0.0")
        assertFalse(host.exists("取消") || host.exists("稍后"))
        host.click("我的")
        assertTrue("a tap outside does not close it", host.exists("发现新版本 V2.0.0"))
    }

    // ─── A12 logout and deep links from the keyboard ───

    @Test fun a12_logoutToOnboarding() {
        signIn(); launch()
        openMine("退出登录")
        waitFor("注册新账号")
        // Logging out clears the token and returns to onboarding.
        assertNull(prefs.accessToken)
    }

    @Test fun a12_keyboardLoginDeepLinkReturnsToKeyboard() {
        // Opened from the keyboard, the login screen is the start screen, so it has no back arrow.
        launch("open" to "login", "from_keyboard" to true)
        assertFalse("login is the start, no back", host.exists("← 返回"))
        type("手机号", REVIEW_TEST_PHONE)
        agree()
        host.click("登录 / 自动注册")
        waitFor("首页")
        // The extra frames let the post-login step send the task back to the keyboard and clear
        // the redirect.
        host.advance(50)
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertNull(prefs.appRedirectAfterLogin)
    }
}
