/*
 * Runs an Android input method with pinyin typing through an InputEngine and with separate VIN,
 * OE, number and symbol keyboards, and it can swap the keyboard area for query, OCR, recent-photo,
 * phrase and tools panels. Key presses go from KeyboardView to onKey, which dispatches by Mode
 * either to the engine or straight to currentInputConnection, and then calls refreshBar so that
 * the candidate bar and the T9 syllable panel match the engine state. Voice input tries a
 * streaming session first, falls back to system recognition, and previews partial results as
 * composing text. The engine starts seed-only and is replaced on the main thread by a fully built
 * one, which keeps the in-progress spelling and the user dictionary.
 */
package input.jp.app.ime

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.inputmethodservice.InputMethodService
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.zenvatix.engine.InputConfig
import com.zenvatix.engine.InputEngine
import com.zenvatix.engine.VinValidator
import input.jp.app.data.DictSync
import input.jp.app.data.Prefs
import input.jp.app.data.QueryApi
import input.jp.app.ui.MainActivity
import input.jp.app.ui.VinOcrActivity
import input.jp.app.ui.VoicePermActivity
import java.util.Locale
import kotlin.concurrent.thread

/**
 * 输入法服务。
 *
 * 架构：
 *   顶部 FeatureBarView（VIN 查询/OE 查询/识别车架号/快捷回复/工具面板）+ CandidateBarView（工具栏/候选）
 *   + keyboardContainer（键盘与各功能面板）。
 *
 * 模式：
 *   PINYIN  拼音输入（InputEngine），QWERTY/九宫切换在 Prefs 里持久
 *   VIN     VIN 输入：最多 17 位，满 17 位时校验
 *   OE      OE 号输入：字母数字直接上屏
 *   NUMBER  数字键盘（QWERTY 或九宫布局）
 *   SYMBOL  符号键盘
 */
class QpInputMethodService : InputMethodService(), CandidateBarView.Callbacks {

    /**
     * Mode picks the layout in switchMode and also decides how onChar, onBackspace, onSpace,
     * voiceText and refreshBar treat input.
     */
    private enum class Mode { PINYIN, NUMBER, SYMBOL, OE, VIN }

    private var mode = Mode.PINYIN
    /**
     * Only read in PINYIN mode: when true, letters skip the engine and are committed directly, and
     * switchMode picks QWERTY_EN.
     */
    private var english = false
    /**
     * Set by a long press on shift. While true, committing an upper-case letter does not clear
     * shift, and the next shift tap turns both flags off.
     */
    private var capsLock = false
    /** 语音输入正在进行 */
    private var voiceActive = false
    /** 录音键已松开（等待识别结果） */
    private var voiceReleased = false
    /** 识别中间结果已作为 composing 文本预览 */
    private var voiceHadPreview = false
    /** 流式语音会话（优先）；不可用时回退系统识别 */
    private var voiceStream: VoiceStream? = null
    /**
     * Created on the first fallback to system recognition and reused in later sessions; its
     * callbacks are reassigned on each fallback.
     */
    private var voiceInput: VoiceInput? = null
    /** 进入 OE/VIN 模式后为 true */
    private var industrySession = false
    /**
     * Holds the VIN characters this service committed in VIN mode, so the count, validation,
     * backspace and clear key work without reading the editor. Example: after typing "LSV" the bar
     * shows 3/17, and the clear key deletes 3 characters before the cursor.
     */
    private val vinBuffer = StringBuilder()

    private lateinit var prefs: Prefs
    /**
     * Replaced by swapEngine, which runs on the main thread after the new engine is built on a
     * worker thread.
     */
    @Volatile private lateinit var engine: InputEngine

    private lateinit var rootView: LinearLayout
    private lateinit var featureBar: FeatureBarView
    private lateinit var candidateBar: CandidateBarView
    private lateinit var keyboardContainer: FrameLayout
    private lateinit var keyboardView: KeyboardView
    private lateinit var syllablePanel: T9SyllablePanelView
    /**
     * The last OCR result shown in the OCR panel, so that going back from the recent-photo sheet
     * reopens the panel with that result.
     */
    private var ocrShownResult: String? = null
    /** 录音覆盖层；录音开始时加到 keyboardContainer，录音结束时移除 */
    private var voiceHoldView: VoiceHoldView? = null

    /** 已加载的词典代次：与 Prefs 中的代次不同则热切换引擎 */
    @Volatile private var loadedGeneration = -1L

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        val overlayDir = DictSync.overlayDir(this)
        // 先用 seed-only 引擎立即响应按键；完整词典后台加载，就绪后热切换。
        engine = InputEngine.createSeedOnly(overlayDir)
        applyEngineConfig()
        // restore = true loads the learning saved in Prefs into the seed engine and hooks saving
        // on every change.
        bindUserDict(restore = true)
        // Dictionary sync and the full build run in turn, and failures in either are swallowed. A
        // failed build leaves the seed-only engine in use. The generation is read at post time,
        // after the sync may have changed it, so reloadIfDictUpdated does not rebuild the same
        // generation.
        thread(isDaemon = true, name = "qp-l0-dict") {
            runCatching { DictSync.checkAndApply(this, prefs) } // 后台拉新词典（不阻塞）
            val full = runCatching { InputEngine.createDefault(overlayDir) }.getOrNull() ?: return@thread
            mainHandler.post { swapEngine(full); loadedGeneration = prefs.dictGeneration }
        }
    }

    override fun onDestroy() {
        destroyed = true // swapEngine 见此标记不再切换引擎
        super.onDestroy()
    }

    /**
     * Converts dp to pixels and truncates the result; for example, 56dp at density 2.0 gives 112.
     */
    private fun dp(v: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics).toInt()

    /**
     * Builds the view stack from top to bottom: a 56dp feature bar, a 48dp candidate bar, then the
     * container, whose height comes from its content.
     */
    override fun onCreateInputView(): View {
        rootView = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        candidateBar = CandidateBarView(this, this)
        keyboardContainer = FrameLayout(this)
        // The QWERTY layout given here is replaced by switchMode when onStartInputView runs.
        keyboardView = KeyboardView(this, KeyboardLayouts.QWERTY) { key -> onKey(key) }
        keyboardView.hapticEnabled = prefs.hapticEnabled
        keyboardView.onLongKey = { key ->
            // 长按 shift = 大写锁定
            if (key.type == KeyType.SHIFT) { capsLock = true; keyboardView.shifted = true }
        }
        keyboardView.onSwipeLetter = { letter ->
            // 上划字符：先提交进行中的拼写，再直接上屏
            commitComposingIfAny()
            currentInputConnection?.commitText(letter, 1)
            refreshBar()
        }
        keyboardView.onClearAll = { onClearAll() }
        // 语音输入：按住录音，滑入取消区后松手即取消
        keyboardView.onVoiceStart = { beginVoice() }
        // While recording, sliding into the cancel zone only updates the overlay's look; the
        // send/cancel decision is made on release in endVoice.
        keyboardView.onVoiceMove = { cancel -> voiceHoldView?.cancelZone = cancel }
        keyboardView.onVoiceEnd = { send -> endVoice(send) }
        // A picked T9 syllable narrows the engine's spelling, and refreshBar then redraws the
        // candidates and the panel.
        syllablePanel = T9SyllablePanelView(this) { syllable ->
            engine.pickT9Syllable(syllable)
            refreshBar()
        }
        keyboardContainer.addView(keyboardView)
        // The syllable panel is stacked over keyboardView in the FrameLayout; showKeyboard re-adds
        // both in this same order.
        keyboardContainer.addView(syllablePanel)
        featureBar = FeatureBarView(
            this,
            onVinQuery = { showQueryPanel(QueryPanelView.Kind.VIN) },
            onOeQuery = { showQueryPanel(QueryPanelView.Kind.OE) },
            onVinOcr = { showOcrPanel() },
            onQuickReply = { showPhrasePanel() },
            onSettings = { showToolsPanel() },
        )
        rootView.addView(featureBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56f)))
        rootView.addView(candidateBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48f)))
        rootView.addView(keyboardContainer)
        return rootView
    }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        // 词典有更新则后台重建引擎，完成后热切换
        reloadIfDictUpdated()
        // Cleared before applyEngineConfig so that an industry boost from an earlier OE/VIN
        // session does not carry into a new field.
        industrySession = false
        applyEngineConfig() // 输入配置每次开键盘即时生效
        engine.reset()
        vinBuffer.clear()
        capsLock = false
        keyboardView.shifted = false
        keyboardView.hapticEnabled = prefs.hapticEnabled
        // 按 inputType 决定默认模式：数字/电话 → 数字模式，其余 → 拼音
        val inputClass = (info?.inputType ?: 0) and InputType.TYPE_MASK_CLASS
        val preferred = when (inputClass) {
            InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_PHONE -> Mode.NUMBER
            else -> Mode.PINYIN
        }
        // switchMode sets the layout; showKeyboard then puts the keyboard back in case a panel or
        // the photo sheet was left open.
        switchMode(preferred)
        showKeyboard()
        // The recent-photo sheet opens only when Prefs reports a pending request and RecentPhotos
        // allows access.
        if (prefs.consumePendingRecentPhotos() && RecentPhotos.allowed(this)) {
            showRecentPhotoSheet()
        }
        // 若 OCR Activity 带回结果，先复制到剪贴板，再尝试上屏
        prefs.consumeOcrResult()?.let { vin ->
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("zenvatix", vin))
            currentInputConnection?.commitText(vin, 1)
            showOcrPanel(vin)
            Toast.makeText(this, "识别成功：$vin（已复制）", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        // 收起键盘：仍按住录音时取消（不上屏残缺结果），并清理覆盖层
        if (voiceActive && !voiceReleased) endVoice(send = false)
        // Clears any spelling so that the next field starts empty.
        engine.reset()
        super.onFinishInputView(finishingInput)
    }

    // ----- 语音输入 -----

    /** 开始录音：起流式语音会话（优先），不可用时回退系统识别；覆盖层显示录音状态 */
    private fun beginVoice() {
        // Without microphone permission, an activity is opened to ask for it and this press ends
        // there; recording needs a new press.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            startActivity(Intent(this, VoicePermActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        if (!ensureLoggedIn("语音输入")) return
        // If logged in but no token is stored, recording does not start and nothing is shown.
        val token = prefs.accessToken ?: return
        commitComposingIfAny() // 先把当前拼写收进输入框，再插语音结果
        val overlay = ensureVoiceOverlay()
        // Resets the overlay's cancel state, text and level, since ensureVoiceOverlay can return a
        // view that is still attached.
        overlay.cancelZone = false; overlay.partial = ""; overlay.level = 0f
        voiceActive = true
        voiceReleased = false
        voiceHadPreview = false
        val stream = VoiceStream(prefs.serverBase, token)
        voiceStream = stream
        stream.onPartial = { text -> overlay.partial = text; previewVoice(text) }
        stream.onLevel = { level -> overlay.level = level }
        // Session state is cleared before committing, so a press during or after the commit starts
        // a fresh session.
        stream.onFinished = { text ->
            voiceStream = null; voiceActive = false; hideVoiceOverlay(); commitVoice(text)
        }
        stream.onFailed = { msg ->
            voiceStream = null; voiceActive = false; hideVoiceOverlay()
            if (!keepVoicePreview()) Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }
        stream.onRejected = { msg -> // 服务端拒绝：丢弃预览并提示，不回退
            voiceStream = null; voiceActive = false; hideVoiceOverlay()
            clearVoicePreview()
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        }
        // Falls back only if the user has not cancelled; a cancel sets voiceActive to false, so no
        // system recognition starts.
        stream.onUnavailable = { // 流式会话不可用：回退系统识别
            voiceStream = null
            if (voiceActive) startSystemVoice(overlay)
        }
        stream.start()
    }

    /** 回退：系统语音识别（流式会话不可用时） */
    private fun startSystemVoice(overlay: VoiceHoldView) {
        // The callbacks mirror the streaming ones and are rebound on each fallback to update the
        // current overlay.
        val vi = voiceInput ?: VoiceInput(this).also { voiceInput = it }
        vi.onPartial = { text ->
            overlay.partial = text
            previewVoice(text)
        }
        vi.onLevel = { level -> overlay.level = level }
        vi.onFinished = { text ->
            voiceActive = false
            hideVoiceOverlay()
            commitVoice(text)
        }
        vi.onFailed = { msg ->
            voiceActive = false
            hideVoiceOverlay()
            if (!keepVoicePreview()) Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }
        vi.start()
        // 回退前已松手：立即结束录音
        if (voiceReleased) vi.release()
    }

    /** 松手：未滑到取消区 → 结束录音等待识别结果；在取消区 → 丢弃不上屏 */
    private fun endVoice(send: Boolean) {
        // Ignores release events when no session is active, such as a second release.
        if (!voiceActive) return
        // Cancel path: removes the preview, stops whichever recognizer is running and removes the
        // overlay without committing anything.
        if (!send) {
            voiceActive = false
            clearVoicePreview()
            voiceStream?.cancel()
            voiceStream = null
            voiceInput?.cancel()
            hideVoiceOverlay()
            return
        }
        // Send path: only ends the recording. The result arrives later through onFinished or
        // onFailed, which clear voiceActive.
        voiceReleased = true
        val stream = voiceStream
        if (stream != null) stream.release() else voiceInput?.release()
    }

    /** 中间结果以 composing 文本预览 */
    private fun previewVoice(raw: String) {
        // Uses the same per-mode filter as the final commit. Filtered text that is empty leaves
        // the earlier preview in place.
        val text = voiceText(raw)
        if (text.isEmpty()) return
        voiceHadPreview = true
        // setComposingText replaces the earlier preview, so successive partials do not pile up.
        currentInputConnection?.setComposingText(text, 1)
    }

    /** 有预览时将其定稿保留，返回 true */
    private fun keepVoicePreview(): Boolean {
        // Returns false when nothing was previewed; callers then show their own message.
        if (!voiceHadPreview) return false
        voiceHadPreview = false
        currentInputConnection?.finishComposingText()
        return true
    }

    private fun clearVoicePreview() {
        if (!voiceHadPreview) return
        voiceHadPreview = false
        // An empty composing text removes the preview from the field.
        currentInputConnection?.setComposingText("", 1)
    }

    /** 语音结果按当前模式过滤 */
    private fun voiceText(raw: String): String = when (mode) {
        // Examples: in OE mode "a1-2b" becomes "A12B". In VIN mode with 15 characters buffered,
        // only the first 2 allowed characters are kept. In other modes, "好的，。" loses its
        // surrounding whitespace and then every trailing mark in the set, giving "好的".
        Mode.OE -> raw.uppercase(Locale.ROOT).filter { it.isLetterOrDigit() }
        Mode.VIN -> raw.uppercase(Locale.ROOT)
            .filter { VinValidator.isAllowedChar(it) }.take(VinValidator.LENGTH - vinBuffer.length)
        else -> raw.trim().trimEnd('。', '，', '！', '？', '.', ',')
    }

    /** 语音结果按当前模式过滤后上屏（VIN 模式同时写入缓冲） */
    private fun commitVoice(raw: String) {
        val text = voiceText(raw)
        // Empty text after filtering keeps any preview; otherwise a "did not catch that" toast is
        // shown.
        if (text.isEmpty()) {
            if (!keepVoicePreview()) Toast.makeText(this, "没听清", Toast.LENGTH_SHORT).show()
            return
        }
        // commitText replaces the composing preview, so clearing the flag is enough and
        // finishComposingText is not needed.
        voiceHadPreview = false
        currentInputConnection?.commitText(text, 1)
        // Voice text in VIN mode counts toward the 17-character buffer, like typed characters do.
        if (mode == Mode.VIN) { vinBuffer.append(text); refreshBar() }
    }

    private fun ensureVoiceOverlay(): VoiceHoldView {
        voiceHoldView?.let { return it }
        val view = VoiceHoldView(this)
        // Takes the keyboard's measured height, or the container's if the keyboard is not laid out
        // yet. If both are 0, the overlay fills the container.
        val h = keyboardView.height.takeIf { it > 0 }
            ?: keyboardContainer.height
        view.fixedHeight = h
        keyboardContainer.addView(
            view,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                if (h > 0) h else FrameLayout.LayoutParams.MATCH_PARENT),
        )
        voiceHoldView = view
        return view
    }

    private fun hideVoiceOverlay() {
        // Detached through its parent and set to null, so the next session creates a new overlay.
        voiceHoldView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        voiceHoldView = null
    }

    /**
     * Any spelling is committed under the old mode first, so text is not lost when the engine
     * stops being used.
     */
    private fun switchMode(newMode: Mode) {
        commitComposingIfAny()
        mode = newMode
        // Cleared on every switch, including into VIN, so the count starts at 0 even if VIN text
        // is already in the field.
        vinBuffer.clear()
        if (newMode == Mode.PINYIN) {
            // Only PINYIN uses the engine, so only this mode syncs the engine's input mode with
            // the nine-key setting.
            engine.inputMode = if (prefs.nineKeyEnabled) InputEngine.InputMode.T9
            else InputEngine.InputMode.LETTER
        }
        val layout: KeyboardLayout = when (newMode) {
            Mode.PINYIN -> {
                if (english) KeyboardLayouts.QWERTY_EN
                else if (prefs.nineKeyEnabled) KeyboardLayouts.T9_PINYIN else KeyboardLayouts.QWERTY
            }
            Mode.NUMBER ->
                if (prefs.nineKeyEnabled) KeyboardLayouts.NUMBER_T9 else KeyboardLayouts.NUMBER
            Mode.SYMBOL -> KeyboardLayouts.SYMBOL
            // OE and VIN mark the session as industry and reapply the config, so later pinyin in
            // the same field gets the boost until onStartInputView clears it.
            Mode.OE -> {
                industrySession = true
                applyEngineConfig()
                KeyboardLayouts.OE
            }
            Mode.VIN -> {
                industrySession = true
                applyEngineConfig()
                KeyboardLayouts.VIN
            }
        }
        keyboardView.switchLayout(layout)
        refreshBar()
    }

    /**
     * Brings back the bars and the wrap-content height that the photo sheet changes, then re-adds
     * the keyboard and the syllable panel in place of any panel.
     */
    private fun showKeyboard() {
        restoreImeChrome()
        featureBar.selectedItem = null
        keyboardContainer.removeAllViews()
        keyboardContainer.addView(keyboardView)
        keyboardContainer.addView(syllablePanel)
    }

    private fun restoreImeChrome() {
        // Returns early if the views have not been built yet.
        if (!::featureBar.isInitialized) return
        featureBar.visibility = View.VISIBLE
        candidateBar.visibility = View.VISIBLE
        keyboardContainer.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        )
    }

    /**
     * When not logged in, opens the app's login screen and returns false, and every caller stops
     * there.
     */
    private fun ensureLoggedIn(feature: String): Boolean {
        if (prefs.loggedIn) return true
        openApp("login")
        return false
    }

    fun openApp(target: String) {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("open", target)
        // Only login requests are marked as coming from the keyboard.
        if (target == "login") intent.putExtra("from_keyboard", true)
        startActivity(intent)
    }

    /**
     * prefill and autoQuery let the OCR panel pass a recognised VIN and start the query at once.
     */
    private fun showQueryPanel(kind: QueryPanelView.Kind, prefill: String? = null, autoQuery: Boolean = false) {
        if (!ensureLoggedIn(kind.title)) return
        commitComposingIfAny()
        featureBar.selectedItem =
            if (kind == QueryPanelView.Kind.VIN) FeatureBarView.Item.VIN else FeatureBarView.Item.OE
        keyboardContainer.removeAllViews()
        keyboardContainer.addView(
            QueryPanelView(
                this,
                kind,
                prefs,
                onApply = { value ->
                    currentInputConnection?.commitText(value, 1)
                    if (kind == QueryPanelView.Kind.OE) {
                        // After an OE value is applied, the keyboard moves to number mode and the
                        // panel is closed; a VIN value leaves the panel open.
                        switchMode(Mode.NUMBER)
                        showKeyboard()
                    }
                    Toast.makeText(this, "已上屏", Toast.LENGTH_SHORT).show()
                },
                onBack = { showKeyboard(); refreshBar() },
                ::openApp,
                prefill,
                autoQuery,
            ),
        )
    }

    /**
     * Restores the bars first, since this panel can be reached from the photo sheet's back action.
     */
    private fun showOcrPanel(result: String? = null) {
        if (!ensureLoggedIn("识别车架号")) return
        restoreImeChrome()
        commitComposingIfAny()
        ocrShownResult = result
        featureBar.selectedItem = FeatureBarView.Item.OCR
        keyboardContainer.removeAllViews()
        keyboardContainer.addView(
            VinOcrPanelView(
                this,
                result,
                onCamera = {
                    if (ensureLoggedIn("识别车架号")) {
                        startActivity(Intent(this, VinOcrActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("source", "camera"))
                    }
                },
                onAlbum = {
                    if (ensureLoggedIn("识别车架号")) {
                        // With photo access, the in-keyboard recent-photo sheet opens; otherwise
                        // an activity is started to request access.
                        if (RecentPhotos.allowed(this)) showRecentPhotoSheet()
                        else startActivity(Intent(this, VinOcrActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("source", "photos_perm"))
                    }
                },
                onQueryVin = { vin -> showQueryPanel(QueryPanelView.Kind.VIN, vin, true) },
                onBack = { showKeyboard(); refreshBar() },
            ),
        )
    }

    /**
     * Hides both bars and gives the container a fixed height. restoreImeChrome undoes this when
     * another panel or the keyboard is shown.
     */
    private fun showRecentPhotoSheet() {
        if (!ensureLoggedIn("识别车架号")) return
        featureBar.visibility = View.GONE
        candidateBar.visibility = View.GONE
        // Example: a 2000px-tall screen at density 2 gives 1240, which is clamped to the range 840
        // to 1120 and becomes 1120.
        val h = (resources.displayMetrics.heightPixels * 0.62f).toInt().coerceIn(dp(420f), dp(560f))
        keyboardContainer.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h)
        keyboardContainer.removeAllViews()
        keyboardContainer.addView(
            RecentPhotoSheetView(this,
                onBack = { showOcrPanel(ocrShownResult) },
                onPick = { uri, original, done -> recognizeAlbumPhoto(uri, original, done) }),
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
        )
    }

    private fun recognizeAlbumPhoto(uri: Uri, original: Boolean, done: (String?) -> Unit) {
        val token = prefs.accessToken
        // Without a token, the sheet is told of the error through done and the login screen opens.
        if (token.isNullOrEmpty()) { openApp("login"); done("请先登录"); return }
        // Reading the image and preparing the JPEG run on a worker thread. The OCR request and all
        // UI updates start from the main thread.
        thread(isDaemon = true, name = "qp-vin-photo") {
            val bytes = RecentPhotos.readBytes(this, uri)
            // Original-quality picks pass explicit size and quality arguments; other picks use
            // prepareJpeg's defaults.
            val jpeg = bytes?.let { if (original) QueryApi.prepareJpeg(it, 3200, 95) else QueryApi.prepareJpeg(it) }
            mainHandler.post {
                // A null result from either reading or preparing ends with a read-failure message.
                if (jpeg == null) { done("读取图片失败"); return@post }
                QueryApi.vinOcr(prefs.serverBase, token, jpeg,
                    onSuccess = { result ->
                        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("zenvatix", result))
                        currentInputConnection?.commitText(result, 1)
                        ocrShownResult = result
                        showOcrPanel(result)
                        Toast.makeText(this, "识别成功：$result（已复制）", Toast.LENGTH_SHORT).show()
                        done(null)
                    },
                    onError = { code, msg ->
                        if (code == 401) { prefs.logout(); openApp("login") }
                        done(msg)
                    })
            }
        }
    }

    /**
     * The phrase panel, unlike the query and OCR panels, needs no login.
     */
    private fun showPhrasePanel() {
        commitComposingIfAny()
        featureBar.selectedItem = FeatureBarView.Item.REPLY
        keyboardContainer.removeAllViews()
        keyboardContainer.addView(
            PhrasePanelView(
                this,
                prefs.phrases(),
                onPick = { text ->
                    currentInputConnection?.commitText(text, 1)
                    showKeyboard()
                    refreshBar()
                },
                onBack = { showKeyboard(); refreshBar() },
            ),
        )
    }

    /**
     * The tools panel reuses the same panel methods as the feature bar. Its keyboard-mode choice
     * saves the nine-key setting and returns to Chinese pinyin.
     */
    private fun showToolsPanel() {
        commitComposingIfAny()
        featureBar.selectedItem = FeatureBarView.Item.SETTINGS
        keyboardContainer.removeAllViews()
        keyboardContainer.addView(
            ToolsPanelView(
                this,
                nineKeyOn = prefs.nineKeyEnabled,
                onBack = {
                    showKeyboard()
                    refreshBar()
                },
                onKeyboardMode = { nine ->
                    prefs.nineKeyEnabled = nine
                    english = false
                    keyboardView.english = false
                    switchMode(Mode.PINYIN)
                    showKeyboard()
                },
                onQuickReply = { showPhrasePanel() },
                onVinQuery = { showQueryPanel(QueryPanelView.Kind.VIN) },
                onOeQuery = { showQueryPanel(QueryPanelView.Kind.OE) },
                onOcr = { showOcrPanel() },
                onFeedback = { openApp("feedback") },
            ),
        )
    }

    // ----- 词典热更新切换（重建在后台线程，切换时保留上屏状态）-----

    @Volatile private var destroyed = false
    /**
     * All posts to the main thread from dictionary and photo threads go through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** 按需从 Prefs 恢复用户词典状态，并在其变更时写回 Prefs */
    private fun bindUserDict(restore: Boolean) {
        // Only the startup seed engine restores from Prefs; swapped-in engines get their state
        // from the old engine.
        if (restore) {
            engine.restoreUserState(
                prefs.loadUserDictCounts(),
                prefs.loadUserDictCompounds(),
                prefs.loadUserDictFollows(),
            )
        }
        // Every change saves all three snapshots. Rebinding after a swap points saving at the new
        // engine's dictionary.
        engine.userDict.onChanged = {
            prefs.saveUserDict(
                engine.userDict.snapshotCounts(),
                engine.userDict.snapshotCompounds(),
                engine.userDict.snapshotFollows(),
            )
        }
    }

    /** 应用输入配置；OE/VIN 会话中若未设行业加权，则临时使用加权 400 */
    private fun applyEngineConfig() {
        val cfg = prefs.inputConfig()
        // Example: in an OE session with a saved boost of 0, SCENE_INDUSTRY_BOOST is used; a
        // non-zero saved boost is kept as is.
        engine.inputConfig = if (industrySession && cfg.sceneIndustryBoost == 0) cfg.copy(sceneIndustryBoost = InputConfig.SCENE_INDUSTRY_BOOST)
        else cfg
        // Called after every config change so that the fuzzy pinyin map matches the new
        // inputConfig.
        engine.refreshFuzzyMap()
    }

    /** 把新引擎切入：保留进行中的拼写与用户学习状态（必须在主线程调用） */
    private fun swapEngine(full: InputEngine) {
        // Skips the swap after onDestroy, since a posted build can finish late.
        if (destroyed) return
        // Captures the spelling, input mode and user learning from the outgoing engine before
        // replacing it.
        val spelling = engine.composing
        val oldMode = engine.inputMode
        val counts = engine.userDict.snapshotCounts()
        val compounds = engine.userDict.snapshotCompounds()
        val followTokens = engine.userDict.snapshotFollows()
        full.restoreUserState(counts, compounds, followTokens)
        full.inputMode = oldMode
        // The spelling is fed again under the old input mode, so the new engine shows candidates
        // for the same keys.
        if (spelling.isNotEmpty()) full.input(spelling)
        engine = full
        // inputConfig lives on each engine instance, so the new engine needs it set again.
        applyEngineConfig()
        bindUserDict(restore = false)
        // The bar is redrawn only when there are candidates to show; refreshBar would touch views
        // that may not exist before onCreateInputView.
        if (mode == Mode.PINYIN && spelling.isNotEmpty() && ::candidateBar.isInitialized) refreshBar()
    }

    /** 词典代次不同于已加载代次 → 后台重建引擎并即时切换 */
    private fun reloadIfDictUpdated() {
        // The generation is captured before the build and recorded only after the swap succeeds,
        // so a failed build is retried on the next input start.
        val gen = prefs.dictGeneration
        if (gen == loadedGeneration) return
        val overlayDir = DictSync.overlayDir(this)
        thread(isDaemon = true, name = "qp-dict-reload") {
            val full = runCatching { InputEngine.createDefault(overlayDir) }.getOrNull() ?: return@thread
            mainHandler.post { swapEngine(full); loadedGeneration = gen }
        }
    }

    // ----- 按键分发 -----

    /** 全部删除：拼写 + 联想语境 + 输入框内容 */
    private fun onClearAll() {
        // Clears the spelling, the association context and the VIN buffer before touching the
        // field.
        engine.reset()
        engine.clearAssociation()
        vinBuffer.clear()
        val ic = currentInputConnection
        if (ic == null) { refreshBar(); return }
        ic.beginBatchEdit()
        ic.finishComposingText() // 若正在 composing，先拍平
        // Reads up to 100000 characters on each side of the cursor and uses their lengths as
        // delete counts.
        val before = ic.getTextBeforeCursor(100000, 0)?.length ?: 0
        val after = ic.getTextAfterCursor(100000, 0)?.length ?: 0
        if (before > 0 || after > 0) {
            ic.deleteSurroundingText(before, after) // 光标前后一次删净
        } else {
            // 拿不到光标前后文本 → 全选后清空
            ic.performContextMenuAction(android.R.id.selectAll)
            ic.commitText("", 1)
        }
        ic.endBatchEdit()
        refreshBar()
    }

    /**
     * Keys are ignored when no field is connected.
     */
    fun onKey(key: Key) {
        if (currentInputConnection == null) return
        when (key.type) {
            KeyType.CHAR -> onChar(key)
            KeyType.BACKSPACE -> onBackspace()
            KeyType.SPACE -> onSpace()
            KeyType.ENTER -> onEnter()
            KeyType.MODE_NUM -> switchMode(Mode.NUMBER)
            KeyType.MODE_SYMBOL -> switchMode(Mode.SYMBOL)
            KeyType.MODE_ABC -> switchMode(Mode.PINYIN)
            // MODE_QWERTY and MODE_T9 save the choice, which switchMode then reads to pick the
            // layout and engine mode.
            KeyType.MODE_QWERTY -> { prefs.nineKeyEnabled = false; switchMode(Mode.PINYIN) }
            KeyType.MODE_T9 -> { prefs.nineKeyEnabled = true; switchMode(Mode.PINYIN) }
            KeyType.SHIFT -> {
                // A tap toggles shift. With caps lock on, a tap turns off both caps lock and
                // shift.
                if (capsLock) { capsLock = false; keyboardView.shifted = false }
                else keyboardView.shifted = !keyboardView.shifted
            }
            KeyType.LANG -> {
                commitComposingIfAny()
                english = !english
                capsLock = false
                keyboardView.shifted = false
                keyboardView.english = english
                // switchMode commits nothing here, because the spelling was already committed, and
                // it picks QWERTY_EN or the pinyin layout.
                switchMode(Mode.PINYIN) // 切换语言后刷新键盘布局
            }
            // Drops the current spelling without committing it.
            KeyType.RETRY -> { engine.reset(); refreshBar() }
            KeyType.EMPTY -> Unit
        }
    }

    private fun onChar(key: Key) {
        val ic = currentInputConnection ?: return
        when (mode) {
            Mode.PINYIN -> {
                if (english) {
                    // Example: with shift on, "a" is committed as "A" and shift goes off unless
                    // caps lock is set. Keys with more than one character are committed unchanged.
                    val c = if (keyboardView.shifted && key.text.length == 1 &&
                        key.text[0] in 'a'..'z') key.text.uppercase(Locale.ROOT).also {
                        if (!capsLock) keyboardView.shifted = false
                    } else key.text
                    ic.commitText(c, 1)
                    return
                }
                // 拼写键进引擎；其它字符（如 #）先提交拼写再直接上屏
                if (key.text.length == 1 && when (engine.inputMode) {
                        InputEngine.InputMode.LETTER -> key.text[0] in 'a'..'z'
                        InputEngine.InputMode.T9 -> key.text[0] in '2'..'9'
                    }) {
                    engine.input(key.text)
                    refreshBar()
                } else {
                    commitComposingIfAny()
                    ic.commitText(key.text, 1)
                }
            }
            // These modes commit key text with no buffering or filtering.
            Mode.OE, Mode.NUMBER, Mode.SYMBOL -> ic.commitText(key.text, 1)
            Mode.VIN -> {
                if (key.text == KeyboardLayouts.VIN_CLEAR) {
                    // 清除键：删掉已上屏的整段 VIN
                    if (vinBuffer.isNotEmpty()) {
                        ic.deleteSurroundingText(vinBuffer.length, 0)
                        vinBuffer.clear()
                    }
                } else if (vinBuffer.length < VinValidator.LENGTH) {
                    val c = key.text.uppercase(Locale.ROOT)
                    if (c.length == 1 && VinValidator.isAllowedChar(c[0])) {
                        ic.commitText(c, 1)
                        vinBuffer.append(c)
                    }
                }
                refreshBar()
            }
        }
    }

    private fun onBackspace() {
        val ic = currentInputConnection ?: return
        when (mode) {
            Mode.PINYIN -> {
                // The engine deletes from the spelling first. Only when nothing is left is text
                // deleted from the field.
                val handled = engine.backspace()
                if (!handled) {
                    // 无拼写可删：结束联想并删除已上屏内容
                    engine.clearAssociation()
                    ic.deleteSurroundingText(1, 0)
                }
                refreshBar()
            }
            Mode.VIN -> {
                // One character is always deleted from the field; the buffer shrinks only while it
                // still has characters.
                ic.deleteSurroundingText(1, 0)
                if (vinBuffer.isNotEmpty()) vinBuffer.deleteCharAt(vinBuffer.length - 1)
                refreshBar()
            }
            else -> ic.deleteSurroundingText(1, 0)
        }
    }

    /**
     * With spelling, the first candidate is picked; if there are none, the raw spelling is
     * committed. In VIN mode the space key does nothing.
     */
    private fun onSpace() {
        val ic = currentInputConnection ?: return
        if (mode == Mode.PINYIN && engine.composing.isNotEmpty()) {
            val first = engine.candidates(1).firstOrNull()
            if (first != null) pickCandidate(first) else {
                ic.commitText(engine.commitRaw().text, 1)
                refreshBar()
            }
            return
        }
        if (mode != Mode.VIN) ic.commitText(" ", 1)
    }

    private fun onEnter() {
        val ic = currentInputConnection ?: return
        // Enter commits the raw spelling as typed instead of the top candidate.
        if (mode == Mode.PINYIN && engine.composing.isNotEmpty()) {
            ic.commitText(engine.commitRaw().text, 1)
            refreshBar()
            return
        }
        // 无拼写：把回车交给宿主默认编辑器动作（发送/搜索等），
        // sendDefaultEditorAction 返回 false 时插入换行
        if (!sendDefaultEditorAction(true)) ic.commitText("\n", 1)
    }

    /**
     * Same logic as space with spelling, but adds no space. Called before mode changes, panels and
     * voice so the spelling is kept.
     */
    private fun commitComposingIfAny() {
        if (mode == Mode.PINYIN && engine.composing.isNotEmpty()) {
            val first = engine.candidates(1).firstOrNull()
            if (first != null) pickCandidate(first) else {
                currentInputConnection?.commitText(engine.commitRaw().text, 1)
                refreshBar()
            }
        }
    }

    private fun pickCandidate(c: InputEngine.Candidate) {
        val ic = currentInputConnection ?: return
        val r = engine.commit(c)
        ic.commitText(r.text, 1)
        // A partial match leaves spelling to convert, so candidates are redrawn; a full match
        // moves on to associations.
        if (r.remaining.isNotEmpty()) refreshBar() else showAssociations()
    }

    /** 上屏后显示联想词；没有联想时恢复常规候选栏 */
    private fun showAssociations() {
        updateSyllablePanel()
        // Associations are wrapped as candidates with matchedLength 0; onCandidatePicked uses that
        // 0 to tell them from normal candidates.
        val words = engine.associations(20)
        if (words.isEmpty()) { refreshBar(); return }
        candidateBar.showCandidates(words.map {
            InputEngine.Candidate(it, 0)
        })
    }

    // ----- 候选栏 / 侦码联想刷新 -----

    private fun refreshBar() {
        updateSyllablePanel()
        when (mode) {
            Mode.PINYIN, Mode.NUMBER, Mode.SYMBOL -> {
                if (mode == Mode.PINYIN && engine.composing.isNotEmpty()) {
                    // Up to 30 candidates are shown with the engine's display form of the
                    // spelling.
                    candidateBar.showCandidates(engine.candidates(30), engine.displayComposing)
                } else {
                    candidateBar.showToolbar()
                }
            }
            Mode.VIN -> {
                val n = vinBuffer.length
                if (n < VinValidator.LENGTH) {
                    // Under 17 characters only the count is shown; validation runs only on a full
                    // buffer.
                    candidateBar.showStatus("VIN $n/17 · 已屏蔽 I O Q")
                } else {
                    val vin = vinBuffer.toString()
                    val r = VinValidator.validate(vin)
                    if (r.valid) {
                        // Region and year are added only when the validator returns them; missing
                        // parts are left out.
                        val details = listOfNotNull(
                            r.region?.let { "产地$it" },
                            r.year?.let { "年款$it" },
                        ).joinToString(" ")
                        candidateBar.showStatus("VIN 17/17 ✓ 校验通过 $details",
                            Color.parseColor("#2E7D32"))
                    } else {
                        candidateBar.showStatus("VIN 17/17 ✗ ${r.error}", Color.parseColor("#C62828"))
                    }
                }
            }
            Mode.OE -> {
                candidateBar.showStatus("OE号输入 · 字母数字直接上屏")
            }
        }
    }

    private fun updateSyllablePanel() {
        // Returns early if called before onCreateInputView has built the panel.
        if (!::syllablePanel.isInitialized) return
        val shouldShow = prefs.t9SyllablePanelEnabled &&
            mode == Mode.PINYIN &&
            !english &&
            engine.inputMode == InputEngine.InputMode.T9 &&
            engine.composing.isNotEmpty()
        // An empty list hides the panel's options. They show only for Chinese T9 pinyin with
        // spelling and with the panel setting on.
        syllablePanel.setSyllables(if (shouldShow) engine.t9SyllableOptions() else emptyList())
    }

    // ----- 候选回调 -----

    override fun onCandidatePicked(candidate: InputEngine.Candidate) {
        // 零编码态点联想词 → 直接上屏并续起下一轮联想；有编码态 → 候选正常上屏
        if (engine.composing.isEmpty() && candidate.matchedLength == 0) {
            // The committed association is also fed to the engine as context, so the next
            // association round follows from it.
            currentInputConnection?.commitText(candidate.word, 1)
            engine.pickAssociation(candidate.word)
            showAssociations()
        } else {
            pickCandidate(candidate)
        }
    }

    override fun onToolPhrases() = showPhrasePanel()

    /**
     * Each tool entry switches mode and then calls showKeyboard, so the keyboard for that mode
     * replaces any open panel.
     */
    override fun onToolOe() { switchMode(Mode.OE); showKeyboard() }

    override fun onToolVin() { switchMode(Mode.VIN); showKeyboard() }

    override fun onToolNumber() { switchMode(Mode.NUMBER); showKeyboard() }

    override fun onToolPanel() = showToolsPanel()

    override fun onBackToPinyin() { switchMode(Mode.PINYIN); showKeyboard() }
}
