package input.jp.app.ime

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.MediaStore
import android.widget.GridLayout
import android.widget.ImageView
import input.jp.app.ui.VinOcrActivity
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import java.net.ServerSocket
import org.robolectric.shadows.ShadowSpeechRecognizer
import android.os.SystemClock
import android.text.InputType
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import android.widget.TextView
import com.zenvatix.engine.InputEngine
import input.jp.app.data.DictSync
import input.jp.app.data.Prefs
import input.jp.app.ui.MainActivity
import input.jp.app.ui.VoicePermActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import standin.StandInServer

/** The keyboard's jobs K1–K14, driven through the real service, keys pressed through KeyboardView's touch handling. */
@RunWith(RobolectricTestRunner::class)
class KeyboardTest {
    private companion object { const val VIN = "LSVAU2189N2102821" }
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var prefs: Prefs
    private lateinit var ime: QpInputMethodService
    private lateinit var root: View
    private lateinit var edit: EditText

    @Before fun setUp() {
        prefs = Prefs(app)
        prefs.serverBase = StandInServer.start()
        signIn()
        // Microphone at real-time pace: 100 ms of silence per 3200-byte read.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(a: ByteArray, off: Int, size: Int, blocking: Boolean): Int { Thread.sleep(100); return size }
        })
        ime = Robolectric.buildService(QpInputMethodService::class.java).create().get()
        root = ime.onCreateInputView()
        start(EditText(app))
    }

    @After fun tearDown() = StandInServer.stop()

    private fun signIn() {
        prefs.userPhone = "13800138000"
        prefs.accessToken = StandInServer.signIn("13800138000")
    }

    private fun start(et: EditText) {
        edit = et
        val info = EditorInfo()
        val ic = et.onCreateInputConnection(info)
        ReflectionHelpers.callInstanceMethod<Any>(ime, "doStartInput", from(InputConnection::class.java, ic),
            from(EditorInfo::class.java, info), from(Boolean::class.javaPrimitiveType, false))
        ime.onStartInputView(info, false)
    }

    private fun kv(): KeyboardView { layout(); return ReflectionHelpers.getField(ime, "keyboardView") }
    private fun layout() {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.AT_MOST))
        root.layout(0, 0, 1080, root.measuredHeight)
    }
    private fun engine(): InputEngine = ReflectionHelpers.getField(ime, "engine")
    private fun text() = edit.text.toString()
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun await(what: String, cond: () -> Boolean) {
        repeat(400) { idle(); if (cond()) return; Thread.sleep(25) }
        fail("timed out: $what; text=${text()} toast=${toast()} ${texts()}")
    }

    private fun touch(v: View, action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    }

    /** Presses a key by its label: a tap, a hold (long press), or a swipe by (dx, dy) before release. */
    private fun press(label: String, holdMs: Long = 0, dx: Float = 0f, dy: Float = 0f, view: KeyboardView = kv(), release: Boolean = true) {
        layout()
        val r = view.keyRects.first { it.first.label == label && it.first.type != KeyType.EMPTY }.second
        touch(view, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY())
        if (holdMs > 0) idle(holdMs)
        if (dx != 0f || dy != 0f) touch(view, MotionEvent.ACTION_MOVE, r.centerX() + dx, r.centerY() + dy)
        if (release) touch(view, MotionEvent.ACTION_UP, r.centerX() + dx, r.centerY() + dy)
    }

    private fun type(s: String, view: KeyboardView = kv()) = s.forEach { press(it.toString(), view = view) }

    private fun views(v: View = root): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)
    private fun texts() = views().filterIsInstance<TextView>().map { it.text.toString() }
    private fun shown(t: String) = texts().any { it.contains(t) }
    private fun click(t: String) {
        val v = views().filterIsInstance<TextView>().first { it.text.toString() == t }
        if (v.hasOnClickListeners()) v.performClick() else (v.parent as View).performClick()
        idle()
    }
    private fun status() = texts().first { it.contains("/17") }
    private fun toast() = ShadowToast.getTextOfLatestToast()

    // K1: pinyin typing → candidates → commit; partial commit; associations; learning saved and restored
    @Test fun pinyinTypingCommitsCandidatesAndLearns() {
        type("nihao")
        assertTrue(shown("你好"))
        press("空格")
        assertEquals("你好", text())
        // associations after a commit: the bar shows follow-up words, picking one commits it
        val next = views(ReflectionHelpers.getField(ime, "candidateBar")).filterIsInstance<TextView>().first { it.text.isNotEmpty() }.text.toString()
        click(next)
        assertEquals("你好$next", text())
        edit.setText("")
        // partial commit: picking a word for the first part keeps the rest composing
        type("nihaojintian")
        click("你好")
        assertEquals("你好", text())
        assertEquals("jintian", engine().composing)
        press("空格")
        assertEquals("你好今天", text())
        // learning is saved to Prefs and restored by a new service
        assertTrue(prefs.loadUserDictCounts().keys.any { it.contains("今天") })
        val again = Robolectric.buildService(QpInputMethodService::class.java).create().get()
        val e: InputEngine = ReflectionHelpers.getField(again, "engine")
        assertTrue(e.userDict.snapshotCounts().keys.any { it.contains("今天") })
    }

    // Rule: space takes the top candidate, or the raw spelling when there is none; enter commits the raw spelling
    @Test fun spaceWithoutCandidateCommitsRawSpellingAndEnterCommitsLetters() {
        type("nihao")
        press("换行")
        assertEquals("nihao", text())
        edit.setText("")
        type("vvvv")
        assertTrue(engine().candidates(1).isEmpty())
        press("空格")
        assertEquals("vvvv", text())
    }

    // K2: T9 typing with the syllable panel, 重输, 确定
    @Test fun t9TypingWithSyllablePanel() {
        prefs.nineKeyEnabled = true
        start(EditText(app))
        layout()
        val before = root.measuredHeight
        listOf("MNO", "GHI", "GHI", "ABC", "MNO").forEach { press(it) } // 6 4 4 2 6 = nihao
        val panel: T9SyllablePanelView = ReflectionHelpers.getField(ime, "syllablePanel")
        assertEquals(View.VISIBLE, panel.visibility)
        // the panel overlays the keys' top three rows; the input view keeps its height
        layout()
        assertEquals(before, root.measuredHeight)
        assertEquals(kv().measuredHeight * 3 / 4, panel.measuredHeight)
        click("ni")
        assertTrue(engine().displayComposing.startsWith("ni'"))
        press("空格")
        assertEquals("你好", text())
        assertEquals(View.GONE, panel.visibility)
        listOf("MNO", "GHI").forEach { press(it) }
        press("重输")
        assertEquals("", engine().composing)
        listOf("MNO", "GHI").forEach { press(it) }
        press("确定")
        assertEquals("你好64", text()) // 确定 commits the input code as it stands
        // long-pressing a lettered key offers its letters (a b c A B C 2, 36 dp each); sliding picks one
        press("ABC", holdMs = KeyboardView.LONG_PRESS_MS + 50, dx = 40f)
        assertEquals("你好64B", text())
    }

    // K3: English mode, one-shot shift vs caps lock, long-press alternates, swipe-up letter, clear all
    @Test fun englishShiftCapsLongPressSwipeAndClearAll() {
        press("中英")
        press("⇧"); type("ab")
        assertEquals("Ab", text())
        press("⇧", holdMs = KeyboardView.LONG_PRESS_MS + 50)
        type("cd")
        assertEquals("AbCD", text())
        press("⇧"); type("e")
        assertEquals("AbCDe", text())
        press(".", holdMs = KeyboardView.LONG_PRESS_MS + 50)
        assertEquals("AbCDe'", text())
        press("中英")
        type("ni")
        press("a", dy = -120f) // swipe up: the letter itself, after the spelling is committed
        assertTrue(text().endsWith("a"))
        assertEquals("", engine().composing)
        press("⌫", dx = -200f) // swipe left on backspace clears all
        assertEquals("", text())
    }

    // K4: number and symbol keyboards, number mode for phone fields, enter → editor action or newline
    @Test fun numberSymbolPhoneFieldAndEnter() {
        press("123"); type("12")
        press("符号"); type("#")
        press("返回")
        assertEquals("12#", text())
        assertTrue(kv().keyRects.any { it.first.label == "q" })
        val phone = EditText(app).apply { inputType = InputType.TYPE_CLASS_PHONE }
        start(phone)
        assertTrue(kv().keyRects.any { it.first.label == "0" })
        type("138")
        assertEquals("138", text())
        var action = -1
        start(EditText(app).apply { isSingleLine = true; imeOptions = EditorInfo.IME_ACTION_SEND; setOnEditorActionListener { _, a, _ -> action = a; true } })
        press("换行")
        assertEquals(EditorInfo.IME_ACTION_SEND, action)
        start(EditText(app))
        press("换行")
        assertEquals("\n", text())
    }

    // K5: OE and VIN keyboards; rule: VIN 17-character cap, I/O/Q blocked, clear key, check-digit status
    @Test fun oeAndVinKeyboards() {
        click("OE键盘")
        type("06H115562")
        assertEquals("06H115562", text())
        click("← 拼音")
        edit.setText("")
        click("VIN键盘")
        assertTrue(kv().keyRects.first { it.first.label == "I" }.first.disabled)
        assertFalse(kv().keyRects.first { it.first.label == "W" }.first.disabled)
        press("I")
        assertEquals("", text())
        type("LSVAU2189N210282")
        assertEquals("VIN 16/17 · 已屏蔽 I O Q", status())
        type("1")
        assertTrue(status(), status().contains("✓ 校验通过"))
        type("9")
        assertEquals(17, text().length)
        press("⌫"); type("2")
        assertTrue(status(), status().contains("✗"))
        press("清空")
        assertEquals("", text())
    }

    // K6: QWERTY/T9 switch from the tools panel; haptics follow the setting
    @Test fun keyboardModeSwitchAndHaptics() {
        click("设置")
        click("九宫格")
        assertTrue(prefs.nineKeyEnabled)
        assertTrue(kv().keyRects.any { it.first.label == "重输" })
        click("设置")
        click("全键盘")
        assertTrue(kv().keyRects.any { it.first.label == "q" })
        press("q")
        assertEquals(HapticFeedbackConstants.KEYBOARD_TAP, shadowOf(kv()).lastHapticFeedbackPerformed())
        prefs.hapticEnabled = false
        start(EditText(app))
        ReflectionHelpers.setField(shadowOf(kv()), "hapticFeedbackPerformed", -1)
        press("w")
        assertEquals(-1, shadowOf(kv()).lastHapticFeedbackPerformed())
    }

    private fun holdSpace() = press("空格", holdMs = KeyboardView.LONG_PRESS_MS + 50, release = false)
    private fun releaseSpace(dy: Float = 0f) {
        val r = kv().keyRects.first { it.first.type == KeyType.SPACE }.second
        if (dy != 0f) touch(kv(), MotionEvent.ACTION_MOVE, r.centerX(), r.centerY() + dy)
        touch(kv(), MotionEvent.ACTION_UP, r.centerX(), r.centerY() + dy)
    }

    // K7: hold-to-talk: mic permission activity, login gate, stream with preview, cancel zone, too short, 402, fallback
    @Test fun holdToTalkVoice() {
        holdSpace(); releaseSpace()
        val permIntent = shadowOf(app).nextStartedActivity
        assertEquals(VoicePermActivity::class.java.name, permIntent.component!!.className)
        val perm = Robolectric.buildActivity(VoicePermActivity::class.java, permIntent).setup().get()
        val ask = shadowOf(perm).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), ask.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        perm.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(perm.isFinishing)
        StandInServer.asrTranscript = "刹车片有货吗"
        holdSpace()
        await("preview") { text().length >= 2 } // partial text previewed while talking (over 450 ms)
        releaseSpace()
        await("final") { text() == "刹车片有货吗" }
        // sliding up into the cancel zone and releasing drops the preview
        edit.setText("")
        holdSpace()
        await("preview") { text().isNotEmpty() }
        releaseSpace(dy = -400f)
        idle(100)
        assertEquals("", text())
        // released at once: too short
        holdSpace(); releaseSpace()
        await("too short") { toast() == "说话时间太短" }
        // quota refusal (402): no fallback, the message is shown
        StandInServer.voiceFreePerDay = 0
        holdSpace()
        await("402") { toast() == "今日免费语音次数已用完" }
        releaseSpace()
        // stream unavailable → the system recognizer is tried (none here)
        prefs.serverBase = "http://127.0.0.1:9"
        holdSpace()
        await("fallback") { toast() == "当前设备不支持语音识别" }
        releaseSpace()
        // a system recognizer: words before an error mid-hold stay, a final repeating the tail adds nothing
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "rec"; name = "rec.Service" } })
        fun rec() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        fun said(t: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(t)) }
        edit.setText("")
        holdSpace()
        await("system recognizer") { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        rec().triggerOnPartialResults(said("刹车片"))
        rec().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH); idle(300)
        rec().triggerOnResults(said("有货吗")); idle(100)
        rec().triggerOnResults(said("货吗")); idle(100)
        releaseSpace()
        await("system final") { text() == "刹车片有货吗" }
        // a socket closed before it is stored is still closed once connected (close() first, so the
        // connecting thread can't store its socket before it)
        ServerSocket(0).use { server ->
            val ws = WsClient("ws://localhost:${server.localPort}/", emptyMap(), object : WsClient.Listener {
                override fun onOpen() {}
                override fun onText(text: String) {}
                override fun onClosed(reason: String?) {}
            })
            ws.close(); ws.connect()
            server.accept().use { peer ->
                peer.soTimeout = 5000
                val input = peer.getInputStream().bufferedReader(Charsets.ISO_8859_1)
                while (input.readLine().isNotEmpty()) {}
                peer.getOutputStream().write("HTTP/1.1 101 Switching Protocols\r\n\r\n".toByteArray())
                assertEquals(-1, input.read())
            }
        }
        // login gate
        prefs.logout()
        holdSpace(); releaseSpace()
        assertEquals("login", shadowOf(app).nextStartedActivity.getStringExtra("open"))
    }

    // K8: VIN query panel: own keyboard, live check, query, cards, history, apply; 401 → logout + login
    @Test fun vinQueryPanel() {
        click("VIN 查询")
        val panelKb = views().filterIsInstance<KeyboardView>().last()
        type(VIN, panelKb)
        assertTrue(shown("✓ 校验通过"))
        click("查询")
        await("cards") { shown("上屏") }
        assertTrue(texts().toString(), shown("车架号：$VIN"))
        click("上屏")
        assertEquals(VIN, text())
        assertEquals(listOf(VIN), prefs.queryHistory("vin"))
        prefs.accessToken = "expired"
        click("VIN 查询")
        click(VIN) // a history entry queries again
        await("login") { !prefs.loggedIn }
        assertEquals("login", shadowOf(app).nextStartedActivity.getStringExtra("open"))
    }

    // K9: OE query panel: batch split by commas, ERP stock when bound, apply all in one tap
    @Test fun oeQueryPanelBatchWithErpStock() {
        bindErp()
        click("OE 号查询")
        val panelKb = views().filterIsInstance<KeyboardView>().last()
        type("06H115562", panelKb)
        click("，")
        type("5Q0698151A", panelKb)
        click("查询")
        await("stock") { shown("查询完成") }
        assertTrue(shown("品质 原厂 · 产地 德国 · 售价 ¥75"))
        click("上屏")
        assertTrue(text().contains("06H115562") && text().contains("5Q0698151A") && text().contains("¥560"))
    }

    private fun bindErp() {
        fun post(path: String, body: String): org.json.JSONObject {
            val c = java.net.URL(StandInServer.erpBase + path).openConnection() as java.net.HttpURLConnection
            c.requestMethod = "POST"; c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
            return org.json.JSONObject(c.inputStream.bufferedReader().readText()).getJSONObject("data")
        }
        prefs.erpBase = StandInServer.erpBase
        val sent = post("/v1/auth/send-code", """{"phone":"13800138000"}""")
        val s = post("/v1/auth/login", """{"phone":"13800138000","validate_id":"${sent.getString("validate_id")}","code":"${sent.getString("debug_code")}"}""")
        prefs.saveErpSession(input.jp.app.data.ErpApi.Session("13800138000", s.getString("access_token"), s.getString("refresh_token"), s.getString("store_id")))
    }

    // K10: VIN photo recognition: camera through VinOcrActivity, relayed result committed and copied, queried;
    // album permission through VinOcrActivity, then the recent-photo sheet
    @Test fun vinPhotoRecognition() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val cam = Robolectric.buildActivity(VinOcrActivity::class.java, Intent(app, VinOcrActivity::class.java).putExtra("source", "camera")).setup().get()
        val shot = shadowOf(cam).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
        File(app.cacheDir, "vin_ocr.jpg").writeBytes(jpeg(VIN))
        shadowOf(cam).receiveResult(shot.intent, Activity.RESULT_OK, null)
        await("ocr") { cam.isFinishing }
        start(EditText(app))
        assertEquals(VIN, text())
        val cm = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(VIN, cm.primaryClip!!.getItemAt(0).text.toString())
        assertTrue(shown("✓ 校验通过"))
        click("查询此 VIN")
        await("auto query") { shown("上屏") }
        click("← 返回")
        click("识别车架号")
        click("相册选图")
        val perm = shadowOf(app).nextStartedActivity
        assertEquals("photos_perm", perm.getStringExtra("source"))
        val album = Robolectric.buildActivity(VinOcrActivity::class.java, perm).setup().get()
        shadowOf(app).grantPermissions(RecentPhotos.permission())
        val ask = shadowOf(album).lastRequestedPermission
        album.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(album.isFinishing)
        val media = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val photo = app.contentResolver.insert(media, ContentValues().apply { put(MediaStore.Images.Media.DISPLAY_NAME, "vin.jpg"); put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg") })!!
        shadowOf(app.contentResolver).registerInputStreamSupplier(photo) { jpeg(VIN).inputStream() }
        edit.setText("")
        start(EditText(app))
        assertTrue(shown("最近照片"))
        views().filterIsInstance<ImageView>().first { it.parent is GridLayout }.performClick()
        await("album ocr") { text() == VIN }
    }

    private fun jpeg(text: String): ByteArray {
        val img = BufferedImage(900, 160, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = java.awt.Color.WHITE; g.fillRect(0, 0, 900, 160)
        g.color = java.awt.Color.BLACK; g.font = Font(Font.MONOSPACED, Font.BOLD, 56)
        g.drawString(text, 40, 100); g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
    }

    // K11: quick replies
    @Test fun quickReplies() {
        click("快捷回复")
        click(Prefs.DEFAULT_PHRASES[3])
        assertEquals(Prefs.DEFAULT_PHRASES[3], text())
    }

    // K12: tools panel opens the features and the app's feedback
    @Test fun toolsPanel() {
        click("设置")
        click("意见反馈")
        val i = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, i.component!!.className)
        assertEquals("feedback", i.getStringExtra("open"))
        click("设置")
        click("OE 号查询")
        assertTrue(shown("输入 OE 号"))
    }

    // K13: dictionary hot update: DictSync applies a new pack (standard names included), the next keyboard start reloads the engine
    @Test fun dictionaryGenerationReload() {
        await("full engine") { ReflectionHelpers.getField<Long>(ime, "loadedGeneration") >= 0 }
        // the 俗称映射 pack's standard name shows under its word; tapping that line commits the word alone
        type("boxiang")
        click("= 变速箱")
        assertEquals("波箱", text())
        StandInServer.publishDict("slang", "汽配猫\tqi pei mao\t90000\tS\n波箱\tbo xiang\t5000\tS\t\t自动变速箱\n".toByteArray())
        val gen = prefs.dictGeneration
        DictSync.checkAndApply(app, prefs)
        assertTrue(prefs.dictGeneration > gen)
        start(EditText(app))
        await("reload") { ReflectionHelpers.getField<Long>(ime, "loadedGeneration") == prefs.dictGeneration }
        type("qipeimao")
        assertTrue(shown("汽配猫"))
        press("空格")
        type("boxiang")
        assertTrue(shown("= 自动变速箱"))
    }

    // K14: login gate opens the app's login from the keyboard, and the feature works once signed in
    @Test fun loginGate() {
        prefs.logout()
        click("VIN 查询")
        val i = shadowOf(app).nextStartedActivity
        assertEquals("login", i.getStringExtra("open"))
        assertTrue(i.getBooleanExtra("from_keyboard", false))
        assertFalse(shown("输入 17 位车架号"))
        signIn()
        click("VIN 查询")
        assertTrue(shown("输入 17 位车架号"))
    }
}
