/*
 * Opens a WebSocket connection on a background daemon thread, performs the HTTP upgrade, then
 * reads frames until the peer closes, an error occurs or close() is called. connect() resolves the
 * host and port, may wrap the socket in TLS with a manual hostname check, stores the socket and
 * output stream, then runs handshake and readLoop on that same thread. Outgoing frames from
 * sendText, sendBinary, close and ping replies all go through writeFrame, which masks each payload
 * and serializes writes with writeLock. The volatile closed flag is shared by every path; finish
 * sets it, closes the socket and reports onClosed.
 */
package input.jp.app.ime

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.security.SecureRandom
import java.util.Base64

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

import kotlin.concurrent.thread

/**
 * 极简 WebSocket 客户端（RFC 6455），基于 java.net.Socket：
 *   - schemes: ws / wss（wss 走 TLS）
 *   - 文本帧收发、Ping/Pong、Close
 *   - 二进制帧发送
 * 客户端发帧必须打掩码（规范要求）。
 */
class WsClient(
    private val url: String,
    private val headers: Map<String, String>,
    private val listener: Listener,
) {
    /**
     * onOpen and onText run on the reader thread; onClosed may also run on whichever thread calls
     * close() or hits a send error.
     */
    interface Listener {
        fun onOpen()
        fun onText(text: String)
        fun onClosed(reason: String?)
    }

    /**
     * Set by the connect thread once TLS is in place; finish closes it, which also unblocks a
     * pending read.
     */
    private var socket: Socket? = null
    /**
     * Null until connect has opened the socket; writeFrame drops frames while it is null.
     */
    private var out: OutputStream? = null
    private val random = SecureRandom()
    @Volatile private var closed = false
    /**
     * Keeps one frame's header and payload writes from interleaving with another thread's frame.
     */
    private val writeLock = Any()

    fun connect() {
        thread(isDaemon = true, name = "qp-ws") {
            try {
                val uri = URI(url)
                val secure = uri.scheme.equals("wss", ignoreCase = true)
                // A missing port (URI.port is -1) falls back to 443 for wss and 80 for ws.
                val port = if (uri.port > 0) uri.port else if (secure) 443 else 80
                var s: Socket = Socket()
                // Connecting times out after 6 s; later reads block at most 30 s, and the
                // resulting SocketTimeoutException ends the connection through the catch below.
                s.connect(InetSocketAddress(uri.host, port), 6000)
                s.soTimeout = 30000
                s.tcpNoDelay = true
                if (secure) {
                    val sslFactory = SSLSocketFactory.getDefault() as SSLSocketFactory
                    // With autoClose true, closing the SSL socket also closes the plain socket
                    // beneath it.
                    val sslSocket = sslFactory.createSocket(s, uri.host, port, true) as SSLSocket
                    sslSocket.startHandshake()
                    // 分层创建的 SSLSocket 不会校验主机名，这里手动校验。
                    if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(uri.host, sslSocket.session)) {
                        try { sslSocket.close() } catch (_: Exception) {}
                        throw SSLPeerUnverifiedException("证书主机名不匹配")
                    }
                    s = sslSocket
                }
                socket = s
                out = s.getOutputStream()
                val input = DataInputStream(s.getInputStream())
                val output = s.getOutputStream()
                handshake(uri, port, output, input)
                // close() may already have run before the socket was stored or during the handshake;
                // then onOpen is not reported and the socket is closed here.
                if (closed) { s.close(); return@thread }
                listener.onOpen()
                readLoop(input)
            } catch (e: Exception) {
                // Any failure, such as a rejected handshake, an oversized frame, a read timeout or
                // EOF, ends here with its message as the reason; finish does nothing if close()
                // already ran.
                finish(e.message ?: "连接失败")
            }
        }
    }

    /**
     * Sends the upgrade request with a random 16-byte key (24 Base64 characters) plus the caller's
     * headers, then requires a status line starting with HTTP/1.1 101 and skips response headers
     * up to the blank line.
     */
    private fun handshake(uri: URI, port: Int, os: OutputStream, input: InputStream) {
        val keyBytes = ByteArray(16)
        random.nextBytes(keyBytes)
        val key = Base64.getEncoder().encodeToString(keyBytes)
        val path = uri.rawPath.ifEmpty { "/" } + if (uri.rawQuery != null) "?" + uri.rawQuery else ""
        val sb = StringBuilder()
        sb.append("GET ").append(path).append(" HTTP/1.1\r\n")
        sb.append("Host: ").append(uri.host)
        // Ports 80 and 443 are left out of Host; any other port is appended, e.g. host:8080.
        if (port != 443 && port != 80) sb.append(':').append(port)
        sb.append("\r\n")
        sb.append("Upgrade: websocket\r\n")
        sb.append("Connection: Upgrade\r\n")
        sb.append("Sec-WebSocket-Key: ").append(key).append("\r\n")
        sb.append("Sec-WebSocket-Version: 13\r\n")
        for ((k, v) in headers) sb.append(k).append(": ").append(v).append("\r\n")
        sb.append("\r\n")
        os.write(sb.toString().toByteArray(Charsets.ISO_8859_1))
        os.flush()
        // 读响应头：状态行 + 空行。
        val status = readLine(input)
        if (!status.startsWith("HTTP/1.1 101")) throw IOException("握手失败: " + status.take(40))
        while (true) {
            val line = readLine(input)
            if (line.isEmpty()) break
        }
    }

    /**
     * Reads one byte at a time, so nothing past the header is taken from the stream readLoop uses
     * next; CR is dropped, LF ends the line, and EOF or more than 8192 bytes throws.
     */
    private fun readLine(input: InputStream): String {
        val bos = ByteArrayOutputStream()
        while (true) {
            val c = input.read()
            if (c < 0) throw IOException("连接被关闭")
            if (c == '\n'.code) break
            if (c != '\r'.code) bos.write(c)
            if (bos.size() > 8192) throw IOException("响应头过长")
        }
        return bos.toString(Charsets.ISO_8859_1.name())
    }

    /**
     * Parses one frame per pass: FIN and opcode from the first byte, mask bit and 7-bit length
     * from the second, where 126 means a 16-bit length follows and 127 a 64-bit one.
     */
    private fun readLoop(input: DataInputStream) {
        var fragmentOpcode = 0
        val fragment = ByteArrayOutputStream()
        while (!closed) {
            val b1 = input.readUnsignedByte()
            val b2 = input.readUnsignedByte()
            val fin = (b1 and 0x80) != 0
            val opcode = b1 and 0x0F
            val masked = (b2 and 0x80) != 0
            var len = (b2 and 0x7F).toLong()
            len = when {
                len == 126L -> input.readUnsignedShort().toLong()
                len == 127L -> input.readLong()
                else -> len
            }
            val mask = if (masked) ByteArray(4).also { input.readFully(it) } else null
            // Payloads above 4 MiB throw, which ends the connection.
            if (len > 4 * 1024 * 1024) throw IOException("帧过大")
            val payload = ByteArray(len.toInt())
            input.readFully(payload)
            // Unmasks in place, cycling the 4-byte key by index.
            if (mask != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
            when (opcode) {
                0x1, 0x2 -> { // text / binary
                    if (fin) listener.onText(String(payload, Charsets.UTF_8))
                    else { fragment.reset(); fragment.write(payload); fragmentOpcode = opcode }
                }
                // Continuations append to the buffer; on FIN the message is delivered only if it
                // began as text, and the buffer is cleared either way.
                0x0 -> { // continuation
                    fragment.write(payload)
                    if (fin) {
                        if (fragmentOpcode == 0x1) listener.onText(fragment.toString(Charsets.UTF_8.name()))
                        fragment.reset()
                    }
                }
                // A close frame ends reading and reports a null reason through finish.
                0x8 -> { finish(null); return } // close
                // Pings get a pong echoing the same payload; other opcodes, such as 0xA, are
                // ignored.
                0x9 -> writeFrame(0xA, payload) // ping → pong
            }
        }
    }

    /** 发送文本帧（客户端帧必须掩码）。 */
    fun sendText(text: String) = writeFrame(0x1, text.toByteArray(Charsets.UTF_8))

    /** 发送二进制帧。 */
    fun sendBinary(data: ByteArray, len: Int = data.size) {
        // Copies only when len differs from data.size.
        val payload = if (len == data.size) data else data.copyOf(len)
        writeFrame(0x2, payload)
    }

    /**
     * Builds one unfragmented frame with FIN and mask bits set. Example: a 300-byte payload gives
     * second byte 0x80|126 = 0xFE, then length bytes 0x01 0x2C, the 4 mask bytes and the masked
     * payload.
     */
    private fun writeFrame(opcode: Int, payload: ByteArray) {
        // Frames are dropped without error once closed or before a socket exists.
        if (closed) return
        val os = out ?: return
        val mask = ByteArray(4).also { random.nextBytes(it) }
        val frame = ByteArrayOutputStream()
        frame.write(0x80 or opcode) // FIN + opcode
        when {
            payload.size < 126 -> frame.write(0x80 or payload.size)
            payload.size < 65536 -> { frame.write(0x80 or 126); frame.write(payload.size ushr 8); frame.write(payload.size and 0xFF) }
            else -> {
                frame.write(0x80 or 127)
                for (i in 7 downTo 0) frame.write(((payload.size.toLong() ushr (i * 8)) and 0xFF).toInt())
            }
        }
        frame.write(mask)
        val masked = ByteArray(payload.size)
        for (i in payload.indices) masked[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
        try {
            synchronized(writeLock) {
                os.write(frame.toByteArray())
                os.write(masked)
                os.flush()
            }
        } catch (e: IOException) {
            // A failed write closes the connection and reports the error instead of throwing to
            // the caller.
            finish(e.message ?: "发送失败")
        }
    }

    fun close() {
        if (closed) return
        // Sends close status 1000 (0x03E8, normal closure); the frame is still written because
        // closed is not yet set.
        try { writeFrame(0x8, byteArrayOf(0x03.toByte(), 0xE8.toByte())) } catch (_: Exception) {}
        finish(null)
    }

    /**
     * Once closed is set, later calls return without effect; closing the socket makes a blocked
     * readLoop throw, and that exception's finish call then returns at once.
     */
    private fun finish(reason: String?) {
        if (closed) return
        closed = true
        try { socket?.close() } catch (_: Exception) {}
        listener.onClosed(reason)
    }
}
