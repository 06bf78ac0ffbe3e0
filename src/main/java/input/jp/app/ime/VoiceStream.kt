/*
 * Streams push-to-talk microphone audio to a speech recognition websocket and reports partial and
 * final text through callbacks on the main thread. start opens the recorder, runs a background
 * read loop and connects the socket. Audio captured before the server sends "ready" is buffered in
 * pending and flushed when ready arrives. release stops capture, sends stop and waits up to
 * FINAL_WAIT_MS for a final message, while cancel ends silently. The done flag lets only the first
 * terminal outcome report, and each terminal path closes the socket on another thread.
 */
package input.jp.app.ime

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import kotlin.concurrent.thread
import kotlin.math.sqrt
import org.json.JSONObject

// 流式按住说话：
// AudioRecord(16kHz s16le)实时切 100ms 帧走 /v1/asr/stream，
// 边说边出字(partial)，松手 stop 取 final 上屏。服务不可用时交调用方降级。
// 会话结束本类无任何重试：一次请求一次走。
class VoiceStream(private val serverBase: String, private val token: String) {

    companion object {
        const val SAMPLE_RATE = 16000
        /**
         * 3200 bytes is 1600 16-bit mono samples, which at 16000 Hz is 100 ms.
         */
        private const val CHUNK_BYTES = 3200       // 100ms @ 16k mono s16le
        private const val MIN_AUDIO_MS = 450L      // 短于此整段丢弃
        private const val FINAL_WAIT_MS = 4000L    // stop 后等 final 的上限
    }

    var onPartial: (String) -> Unit = {}
    var onLevel: (Float) -> Unit = {}
    var onFinished: (String) -> Unit = {}     // final 文本(非空白)
    var onFailed: (String) -> Unit = {}       // 终态失败(不自动重试)
    var onUnavailable: () -> Unit = {}        // 服务不可用(未开始推流) → 调用方降级
    var onRejected: (String) -> Unit = {}     // 额度耗尽(402)，不降级不重试

    private val main = Handler(Looper.getMainLooper())
    @Volatile private var recording = false
    @Volatile private var stopped = false
    @Volatile private var ready = false
    @Volatile private var done = false          // 终态：onFinished/onFailed/onUnavailable/onRejected/cancel 任一先到即止
    private var recorder: AudioRecord? = null
    private var ws: WsClient? = null
    private val pending = ByteArrayOutputStream()   // ready 前的录音帧，ready 到达立刻补发
    private val lock = Any()                        // 守护 pending/ready/ws/audioBytes(录音线程↔IO线程)
    private var audioBytes: Long = 0
    private var captureRate = SAMPLE_RATE
    private var lastText = ""
    /**
     * A single Runnable instance is kept so removeCallbacks can cancel exactly the timeout that
     * release posted.
     */
    private val finalTimeout = Runnable { deliver() }

    fun start() {
        // Per-session state is reset here so one instance can be started again, while the
        // callbacks are kept.
        done = false
        stopped = false
        ready = false
        lastText = ""
        audioBytes = 0
        pending.reset()
        val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // The buffer holds at least ten 100 ms chunks, or the platform minimum if that is larger,
        // and a constructor exception is handled like an uninitialized recorder.
        val r = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuf, CHUNK_BYTES * 10))
        } catch (_: Exception) { null }
        if (r == null || r.state != AudioRecord.STATE_INITIALIZED) {
            r?.release()
            fail("麦克风不可用"); return
        }
        recorder = r
        // The device may capture at a rate other than the one requested, and to16k resamples from
        // captureRate.
        captureRate = if (r.sampleRate > 0) r.sampleRate else SAMPLE_RATE
        recording = true
        // The loop runs until recording is false, which release, cancel and every terminal path
        // set.
        thread(isDaemon = true, name = "qp-voice-rec") { recordLoop(r) }
        // 推流帧必须在 ready 之后才发；握手完成靠 onText("ready")。
        val wsUrl = serverBase.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://") + "/v1/asr/stream"
        val client = WsClient(wsUrl, mapOf("Authorization" to "Bearer $token"), object : WsClient.Listener {
            override fun onOpen() {}
            override fun onText(text: String) = handleMessage(text)
            override fun onClosed(reason: String?) {
                // A close that arrives after done, such as the one closeWs triggers, is ignored.
                if (done) return
                if (!ready) unavailable()           // ready 前断开：未开始推流 → 上层降级
                else if (stopped) main.post { deliver() }  // stop 后正常收流
                else fail("网络不稳定，请重试")       // ready 后意外断开
            }
        })
        client.connect()
        // ws is assigned only after connect(), so frames read before then go into pending.
        ws = client
    }

    private fun recordLoop(rec: AudioRecord) {
        try { rec.startRecording() } catch (_: Exception) { rec.release(); fail("麦克风被占用"); return }
        val buf = ByteArray(CHUNK_BYTES)
        var tick = 0
        while (recording) {
            val n = rec.read(buf, 0, buf.size)
            // A zero or negative read result is skipped and the read is retried.
            if (n <= 0) continue
            tick++
            if (tick % 2 == 0) { val lv = rms(buf, n); main.post { onLevel(lv) } } // ~5Hz
            val pcm = to16k(buf, n)
            if (pcm.isEmpty()) continue
            // audioBytes counts resampled 16 kHz bytes, which release uses to measure the spoken
            // duration.
            synchronized(lock) {
                audioBytes += pcm.size
                val c = ws
                // Holding the lock keeps this choice consistent with the ready handler's flush, so
                // buffered frames go out before live ones.
                if (ready && c != null) c.sendBinary(pcm) else pending.write(pcm)
            }
        }
        // The recorder is stopped and released on the recording thread once the loop ends.
        try { rec.stop() } catch (_: Exception) {}
        rec.release()
    }

    private fun handleMessage(text: String) {
        // Messages that are not valid JSON are dropped.
        val obj = try { JSONObject(text) } catch (_: Exception) { return }
        when (obj.optString("type")) {
            "ready" -> synchronized(lock) {
                ready = true
                val c = ws ?: return
                // All buffered audio is sent as one binary message.
                if (pending.size() > 0) { c.sendBinary(pending.toByteArray()); pending.reset() }
                if (stopped) c.sendText("""{"type":"stop"}""")  // 短录：录音已停，补发 stop 收 final
            }
            "partial" -> {
                val t = obj.optString("text")
                // lastText keeps the latest partial, so deliver still has text if the timeout
                // fires before a final arrives.
                if (t.isNotEmpty()) { lastText = t; main.post { if (!done) onPartial(t) } }
            }
            "final" -> {
                val t = obj.optString("text")
                if (t.isNotEmpty()) lastText = t
                // deliver runs on the main thread, and a final that comes after a terminal outcome
                // is ignored there because done is set.
                main.post { deliver() }
            }
            "error" -> {
                val code = obj.optInt("code")
                val msg = obj.optString("msg")
                when {
                    code == 402 -> reject(msg.ifEmpty { "今日免费语音次数已用完" })
                    code == 502 || code == 503 -> if (!ready) unavailable() else fail("识别服务暂不可用")
                    !ready -> unavailable()         // 未开始推流的不可用都交上层降级
                    else -> fail(msg.ifEmpty { "识别失败" })
                }
            }
        }
    }

    fun release() {          // 松手：停止采集、告 stop、等 final
        if (done || stopped) return
        stopped = true
        recording = false
        // For example, 14400 bytes * 1000 / 32000 gives 450 ms and passes, while 12800 bytes gives
        // 400 ms and fails.
        if (audioBytes * 1000 / (SAMPLE_RATE * 2) < MIN_AUDIO_MS) { fail("说话时间太短"); return }
        synchronized(lock) {
            // If the server is not ready yet, the ready handler sends stop itself because stopped
            // is already true.
            if (ready) ws?.sendText("""{"type":"stop"}""")
        }
        // If neither a final nor a close arrives first, the timeout calls deliver with the last
        // partial.
        main.postDelayed(finalTimeout, FINAL_WAIT_MS)
    }

    fun cancel() {           // 取消：不回调任何结果
        if (done) return
        done = true
        recording = false
        main.removeCallbacks(finalTimeout)
        // No callback is posted, and done makes later events and queued partials return without
        // reporting.
        closeWs()
    }

    private fun deliver() {
        if (done) return
        done = true
        recording = false
        main.removeCallbacks(finalTimeout)
        closeWs()
        val t = lastText
        // The callbacks are invoked directly here, so deliver is only reached through posts to the
        // main handler.
        if (t.isBlank()) onFailed("没有检测到语音") else onFinished(t)
    }

    private fun fail(msg: String) {
        if (done) return
        done = true
        recording = false
        main.removeCallbacks(finalTimeout)
        closeWs()
        main.post { onFailed(msg) }   // 恒经 main 通知（与 partial 同线程）
    }

    private fun reject(msg: String) {
        if (done) return
        done = true
        recording = false
        closeWs()
        main.post { onRejected(msg) }
    }

    private fun unavailable() {
        if (done) return
        done = true
        recording = false
        closeWs()
        main.post { onUnavailable() }
    }

    private fun closeWs() {
        // Clearing ws first means frames read afterwards fall into pending instead of going to a
        // closing socket.
        val c = ws ?: return
        ws = null
        // close() 可能阻塞，放到后台线程
        thread(isDaemon = true, name = "qp-ws-close") { c.close() }
    }

    private fun to16k(buf: ByteArray, n: Int): ByteArray {   // 最近邻重采样到 16k（采集率可能不是 16k）
        val samples = n / 2
        if (samples <= 0) return ByteArray(0)
        // At equal rates the frame is copied with any trailing odd byte dropped.
        if (captureRate == SAMPLE_RATE) return buf.copyOf(n - n % 2)
        // For example, a 48000 Hz capture of 1600 samples yields 533 output samples, with each one
        // taken from source index i * 3.
        val outSamples = (samples.toLong() * SAMPLE_RATE / captureRate).toInt()
        if (outSamples <= 0) return ByteArray(0)
        val out = ByteArray(outSamples * 2)
        for (i in 0 until outSamples) {
            // The clamp keeps rounding from reading past the last whole sample.
            val srcIdx = ((i.toLong() * captureRate) / SAMPLE_RATE).toInt().coerceAtMost(samples - 1)
            out[i * 2] = buf[srcIdx * 2]
            out[i * 2 + 1] = buf[srcIdx * 2 + 1]
        }
        return out
    }

    private fun rms(buf: ByteArray, n: Int): Float {
        var sum = 0.0
        var i = 0
        while (i + 1 < n) {
            // Two bytes are combined into a little-endian signed 16-bit sample.
            val s = ((buf[i + 1].toInt() shl 8) or (buf[i].toInt() and 0xFF)).toShort().toInt()
            sum += s * s
            i += 2
        }
        val rms = sqrt(sum / maxOf(1, n / 2))
        // An RMS of 4000 or more maps to a full level of 1, and silence maps to 0.
        return (rms / 4000.0).toFloat().coerceIn(0f, 1f)
    }
}
