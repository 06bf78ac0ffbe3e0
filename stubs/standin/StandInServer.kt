package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Server stand-in (the app's own server and the ERP server can't be had here): a small working
 * replacement on 127.0.0.1, a port chosen at start. Plain HTTP goes to a JDK HttpServer
 * ([StandInApi] does the work); the `/v1/asr/stream` WebSocket (speech recognition stand-in) is
 * answered on the same port. Sign-in and billing are plain stand-ins: orders stay unpaid unless a
 * test enabled mock pay. The ERP server's calls live under `/erp`.
 *
 * Use: `val base = StandInServer.start()`, point `Prefs.serverBase` at `base` and `Prefs.erpBase`
 * at `StandInServer.erpBase`; `StandInServer.stop()` at the end (state starts afresh each start).
 */
object StandInServer {
    /** Test hook: `/v1/member/orders` answers `mock=true` and `/orders/mock-pay` pays. Off by default. */
    @Volatile var mockPayEnabled = false
    /** Test/run hook: what the speech recognizer "hears" (its final text). */
    @Volatile var asrTranscript = ""
    /** Free queries of a non-member, and free voice sessions a day. */
    @Volatile var freeTotal = 10
    @Volatile var voiceFreePerDay = 20

    @Volatile var base = ""; private set
    val erpBase: String get() = "$base/erp"

    internal var api = StandInApi()
    private var front: ServerSocket? = null
    private var http: HttpServer? = null

    @Synchronized fun start(): String {
        if (front != null) return base
        api = StandInApi()
        val lo = InetAddress.getByName("127.0.0.1")
        val h = HttpServer.create(InetSocketAddress(lo, 0), 0)
        h.createContext("/") { ex -> api.handle(ex) }
        h.executor = Executors.newCachedThreadPool { r -> Thread(r, "standin-http").apply { isDaemon = true } }
        h.start()
        val s = ServerSocket(0, 50, lo)
        thread(isDaemon = true, name = "standin-accept") {
            while (true) {
                val c = try { s.accept() } catch (_: Exception) { break }
                thread(isDaemon = true, name = "standin-conn") { serve(c, h.address.port) }
            }
        }
        http = h; front = s
        base = "http://127.0.0.1:${s.localPort}"
        return base
    }

    @Synchronized fun stop() {
        front?.close(); front = null
        http?.stop(0); http = null
        mockPayEnabled = false; asrTranscript = ""; freeTotal = 10; voiceFreePerDay = 20
    }

    /** Test/run hook: a signed-in user's access token without the SMS round trip. */
    fun signIn(phone: String): String = api.issueTokens(phone).first

    /** Test hook: publish [bytes] as the next version of dictionary pack [id]; [md5] overrides the announced digest. Returns the version. */
    fun publishDict(id: String, bytes: ByteArray, md5: String? = null): Int = api.publishDict(id, bytes, md5)

    /** Test hook: publish an app release (the apk file the version check announces). */
    fun publishRelease(verCode: Int, verName: String, apk: ByteArray, changelog: String = "", force: Boolean = false) =
        api.publishRelease(verCode, verName, apk, changelog, force)

    /** Test/run hook: the ERP code last "texted" to [phone] (no SMS gateway here), or null. */
    fun erpSmsCode(phone: String): String? = api.erpSmsCode(phone)

    /** Dictionary feedback received so far (JSON bodies, with the sender's phone when signed in). */
    val feedback: List<JSONObject> get() = synchronized(api.feedback) { api.feedback.toList() }

    // ─── one port for both: WebSocket upgrades are answered here, the rest is piped to HttpServer ───

    private fun serve(c: Socket, httpPort: Int) {
        c.use {
            val input = DataInputStream(c.getInputStream())
            val head = readHead(input) ?: return
            val text = String(head, Charsets.ISO_8859_1)
            // An upgrade is taken on the Upgrade header alone; Connection and
            // Sec-WebSocket-Version are not checked, while an RFC 6455 server requires Connection:
            // Upgrade and version 13.
            if (Regex("(?im)^upgrade:\\s*websocket").containsMatchIn(text)) return websocket(c, text, input)
            Socket(InetAddress.getByName("127.0.0.1"), httpPort).use { back ->
                back.getOutputStream().apply { write(head); flush() }
                thread(isDaemon = true, name = "standin-pipe") { pipe(input, back.getOutputStream()); runCatching { back.shutdownOutput() } }
                pipe(back.getInputStream(), c.getOutputStream())
            }
        }
    }

    private fun readHead(input: InputStream): ByteArray? {
        val b = ByteArrayOutputStream()
        while (true) {
            val x = input.read()
            if (x < 0) return null
            b.write(x)
            val n = b.size()
            if (n >= 4 && b.toByteArray().let { it[n - 4] == '\r'.code.toByte() && it[n - 3] == '\n'.code.toByte() && it[n - 2] == '\r'.code.toByte() && it[n - 1] == '\n'.code.toByte() }) return b.toByteArray()
            if (n > 65536) return null
        }
    }

    private fun pipe(from: InputStream, to: OutputStream) {
        val buf = ByteArray(16384)
        try {
            while (true) { val n = from.read(buf); if (n < 0) break; to.write(buf, 0, n); to.flush() }
        } catch (_: Exception) {}
    }

    // ─── /v1/asr/stream: text {"type":"ready"}, binary 16 kHz s16le audio, {"type":"stop"} → partial/final ───

    private fun websocket(c: Socket, head: String, input: DataInputStream) {
        val out = c.getOutputStream()
        val headers = head.split("\r\n").drop(1).mapNotNull { l -> l.indexOf(':').takeIf { it > 0 }?.let { l.substring(0, it).trim().lowercase() to l.substring(it + 1).trim() } }.toMap()
        val path = head.substringAfter(' ').substringBefore(' ').substringBefore('?')
        val user = api.userOf(headers["authorization"])
        val status = if (path != "/v1/asr/stream") "404 Not Found" else if (user == null) "401 Unauthorized" else null
        if (status != null) {
            out.write("HTTP/1.1 $status\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray()); out.flush(); return
        }
        val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
            .digest((headers["sec-websocket-key"].orEmpty() + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
        out.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray())
        out.flush()
        if (!api.chargeVoice(user!!)) {
            send(out, 0x1, JSONObject().put("type", "error").put("code", 402).put("msg", "今日免费语音次数已用完").toString().toByteArray())
            send(out, 0x8, ByteArray(0)); return
        }
        val transcript = asrTranscript
        send(out, 0x1, """{"type":"ready"}""".toByteArray())
        var audio = 0L
        var shown = 0
        while (true) {
            val b1 = input.read(); if (b1 < 0) return
            val b2 = input.readUnsignedByte()
            var len = (b2 and 0x7F).toLong()
            if (len == 126L) len = input.readUnsignedShort().toLong() else if (len == 127L) len = input.readLong()
            // Unmasked client frames are accepted and used as they are, whereas RFC 6455 has a
            // server fail the connection when a client frame is not masked.
            val mask = if ((b2 and 0x80) != 0) ByteArray(4).also { input.readFully(it) } else null
            val p = ByteArray(len.toInt()).also { input.readFully(it) }
            if (mask != null) for (i in p.indices) p[i] = (p[i].toInt() xor mask[i % 4].toInt()).toByte()
            // Continuation frames (opcode 0) fall through unhandled, so a text message split into
            // fragments is never put back together, unlike a standard WebSocket server; a
            // fragmented stop message is lost.
            when (b1 and 0x0F) {
                0x2 -> {
                    audio += p.size
                    // One character "heard" per 250 ms of audio (8000 bytes at 16 kHz s16le).
                    val n = (audio / 8000).toInt().coerceAtMost(transcript.length)
                    if (n > shown) { shown = n; send(out, 0x1, JSONObject().put("type", "partial").put("text", transcript.take(n)).toString().toByteArray()) }
                }
                0x1 -> if (runCatching { JSONObject(String(p, Charsets.UTF_8)).optString("type") }.getOrNull() == "stop") {
                    send(out, 0x1, JSONObject().put("type", "final").put("text", if (audio > 0) transcript else "").toString().toByteArray())
                    send(out, 0x8, ByteArray(0)); return
                }
                0x8 -> { send(out, 0x8, ByteArray(0)); return }
                0x9 -> send(out, 0xA, p)
            }
        }
    }

    private fun send(out: OutputStream, opcode: Int, p: ByteArray) {
        val f = ByteArrayOutputStream()
        f.write(0x80 or opcode)
        when {
            p.size < 126 -> f.write(p.size)
            p.size < 65536 -> { f.write(126); f.write(p.size shr 8); f.write(p.size and 0xFF) }
            else -> { f.write(127); for (i in 7 downTo 0) f.write(((p.size.toLong() shr (8 * i)) and 0xFF).toInt()) }
        }
        f.write(p)
        synchronized(out) { out.write(f.toByteArray()); out.flush() }
    }

    internal fun query(ex: HttpExchange): Map<String, String> =
        (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
}
