/*
 * Runs hold-to-talk recognition on Android's SpeechRecognizer and reports through four callback
 * properties. start() resets all state and opens a session. Each session captures a new generation
 * number, and listener events whose number is stale are ignored. While the key is held, a final
 * result or an error opens a fresh session, and text builds up as stable (committed) plus live
 * (latest partial). release() schedules stopListening, which stops capture and arms a timeout that
 * finishes with whatever text exists. cancel() discards everything. The delivered flag lets at
 * most one of onFinished or onFailed fire per start. SpeechRecognizer must be used on the main
 * thread, where every post goes.
 */
package input.jp.app.ime

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * 按住说话的识别引擎。
 *
 * 按下即开始识别，按住期间识别中断时自动续开下一段并拼接结果，通过 partialResults 实时回调；
 * 松开后稍等再停止收音，等待最终结果，超时则以已有文本收场。本类只管起、停、取结果。
 */
class VoiceInput(context: Context) {
    /**
     * Receives display(): the committed text plus the latest partial, trimmed.
     */
    var onPartial: (String) -> Unit = {}
    /**
     * Receives RMS mapped to 0..1.
     */
    var onLevel: (Float) -> Unit = {}
    var onFinished: (String) -> Unit = {}
    var onFailed: (String) -> Unit = {}

    private val app = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private var recognizer: SpeechRecognizer? = null
    private var services: List<ComponentName> = emptyList()
    /**
     * Indexes services. If it points past the end, getOrNull falls back to the system default
     * recognizer.
     */
    private var serviceIndex = 0
    private var generation = 0
    // 录音期间把各段结果拼接起来，而非覆盖
    private var stable = ""   // 已确认成段的字
    private var live = ""     // 当前切片里还在变的字
    // 手是否仍按在键上（松开前为 true）
    private var holding = false
    // 松开后延迟执行：停止收音，再等最终结果
    private val stopRunnable = Runnable { stopListening() }
    // 识别器是否已就绪，以及就绪时刻（毫秒）
    private var ready = false
    private var readyAt = 0L
    /**
     * Finishes with display(), which may be an empty string, unless something was already
     * delivered.
     */
    private val timeout = Runnable { if (!delivered) finish(display()) }
    private var delivered = false
    /**
     * One shared budget for all restart paths. A service switch needs fewer than 3, an error
     * restart fewer than 6, and a result restart fewer than 8.
     */
    private var restarts = 0
    // 已放手，录完即发、不再自动重启
    private var released = false

    fun start() {
        // Clearing pending runnables first keeps a previous release's stop or timeout from hitting
        // the new session.
        main.removeCallbacks(stopRunnable)
        main.removeCallbacks(timeout)
        closeRecognizer()
        services = discoverServices()
        serviceIndex = 0
        generation = 0
        stable = ""; live = ""
        holding = true
        released = false
        ready = false
        delivered = false
        restarts = 0
        // Fails at once only when the platform reports no recognizer and no service was found.
        if (SpeechRecognizer.isRecognitionAvailable(app) || services.isNotEmpty()) {
            openSession()
        } else {
            delivered = true
            onFailed("当前设备不支持语音识别")
        }
    }

    /** 放手：未就绪时等 900ms 再停止；已就绪则让录音至少约 650ms，且至少再等 280ms。 */
    fun release() {
        // A second release, or a release after delivery, does nothing.
        if (delivered || released) return
        released = true
        holding = false
        val recorded = if (ready) System.currentTimeMillis() - readyAt else 0L
        // Example: ready 200 ms ago gives 650 − 200 = 450 ms. Ready 500 ms ago gives 150, which is
        // raised to 280. Not ready gives 900.
        val wait = if (!ready) 900L else (650L - recorded).coerceAtLeast(280L)
        main.postDelayed(stopRunnable, wait)
    }

    /** 取消：直接丢弃，不上屏、不回调结果。 */
    fun cancel() {
        delivered = true
        holding = false
        released = true
        main.removeCallbacks(stopRunnable)
        main.removeCallbacks(timeout)
        closeRecognizer()
    }

    private fun discoverServices(): List<ComponentName> {
        val intent = Intent(RecognitionService.SERVICE_INTERFACE)
        // The default-only query comes first. Flags 0 is used only if that returns nothing.
        val found = app.packageManager.queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY)
            .ifEmpty { app.packageManager.queryIntentServices(intent, 0) }
        return found.map { ComponentName(it.serviceInfo.packageName, it.serviceInfo.name) }
            .distinct()
            .sortedBy { if (it.packageName.contains("google")) 0 else 1 }
    }

    private fun openSession() {
        // The increment happens before closing, so callbacks from the old recognizer already see a
        // stale generation.
        val gen = ++generation
        closeRecognizer()
        ready = false
        // 优先用发现的识别服务，没有则用系统默认
        val sr = services.getOrNull(serviceIndex)?.let {
            SpeechRecognizer.createSpeechRecognizer(app, it)
        } ?: SpeechRecognizer.createSpeechRecognizer(app)
        recognizer = sr
        sr.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) { if (gen == generation) { ready = true; readyAt = System.currentTimeMillis() } }
            // Maps −2 dB to 0 and 10 dB to 1. For example, 4 dB gives 0.5.
            override fun onRmsChanged(rmsdB: Float) { if (gen == generation) onLevel(((rmsdB + 2f) / 12f).coerceIn(0f, 1f)) }
            override fun onError(error: Int) {
                if (gen != generation || delivered) return
                // 无麦克风权限，重试无用，提示去授权。
                if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                    delivered = true
                    closeRecognizer()
                    onFailed("需要麦克风权限")
                    return
                }
                // 换服务兜底（仅尚无任何识别文本时）
                if (display().isEmpty() && serviceIndex + 1 < services.size && restarts < 3) {
                    serviceIndex++; restarts++
                    main.post { if (gen == generation && !delivered) openSession() }
                    return
                }
                // 按住期间出错：稍后重开，已录文本（stable+live）不丢
                if (holding && !released && restarts < 6 && error != SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                    restarts++
                    stable += live; live = ""
                    main.postDelayed({
                        if (gen == generation && holding && !delivered) openSession()
                    }, 200)
                    return
                }
                // 用户已放手，或已无重试空间：拿已有结果收场
                if (display().isNotEmpty()) finish(display()) else main.postDelayed(timeout, 1200)
            }
            override fun onResults(results: Bundle?) {
                if (gen != generation || delivered) return
                absorb(results)
                // 按住期间识别中途停了：立刻续下一段，不把已录成句子丢了。
                if (holding && !released && restarts < 8) {
                    restarts++
                    main.post { if (gen == generation && holding && !delivered) openSession() }
                    return
                }
                finish(display())
            }
            override fun onPartialResults(partialResults: Bundle?) {
                if (gen != generation || delivered) return
                val text = textOf(partialResults)
                // Empty partials are ignored, so live keeps its previous text.
                if (text.isNotEmpty()) { live = text; onPartial(display()) }
            }
            override fun onBeginningOfSpeech() {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
        })
        sr.startListening(listenIntent())
    }

    /**
     * The 1800 ms timeout covers a recognizer that never returns onResults or onError after the
     * stop.
     */
    private fun stopListening() { if (delivered) return; recognizer?.stopListening(); main.postDelayed(timeout, 1800) }

    private fun absorb(results: Bundle?) {
        val slice = textOf(results)
        if (slice.isEmpty()) return
        // live 被新最终结果吸收成 stable；若该片与 stable 无重叠（新句），就续接而非覆盖
        stable = if (stable.isEmpty() || slice.startsWith(stable)) slice else if (stable.endsWith(slice)) stable else stable + slice
        live = ""
        onPartial(display())
    }

    /** 当前可展示/可上屏的全文 = 已确认 + 在变的部分。 */
    private fun display(): String = (stable + live).trim()

    private fun textOf(results: Bundle?): String {
        if (results == null) return ""
        // Takes the first non-blank hypothesis. The unstable tail is appended unless full already
        // ends with it.
        val full = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull { it.isNotBlank() } ?: ""
        val tail = results.getString("android.speech.extra.UNSTABLE_TEXT").orEmpty()
        return if (full.isEmpty()) tail.trim()
        else if (tail.isEmpty() || full.endsWith(tail)) full.trim()
        else (full + tail).trim()
    }

    private fun finish(text: String) {
        if (delivered) return
        delivered = true
        main.removeCallbacks(stopRunnable)
        main.removeCallbacks(timeout)
        closeRecognizer()
        onFinished(text.trim())
    }

    private fun closeRecognizer() {
        // cancel runs before destroy so any in-flight capture is dropped. Clearing the field makes
        // repeated calls harmless.
        recognizer?.cancel()
        recognizer?.destroy()
        recognizer = null
    }

    private fun listenIntent(): Intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "zh-CN")
        // 流式：回调部分结果
        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
        putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, app.packageName)
        // 听写模式
        putExtra("android.speech.extra.DICTATION_MODE", true)
        // 较长静默才收句，长句不被切
        putExtra("android.speech.extra.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 2500)
        putExtra("android.speech.extra.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 2000)
        // 最短录音时长 20 秒
        putExtra("android.speech.extra.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS", 20_000)
    }
}
