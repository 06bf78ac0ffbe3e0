/*
 * Looks up integer scores keyed by a T9 digit string plus a candidate, then scales them by how the
 * typed digits relate to the candidate's own digit string. Scores come from a tab-separated table,
 * read from an overlay file or else a classpath resource. The bytes go through
 * DictCrypto.openMaybe first and may then be gzip-compressed.
 */
package com.zenvatix.engine

import java.io.ByteArrayInputStream
import java.io.File
import java.util.zip.GZIPInputStream

/**
 * T9 发射分模型：按 `键组\t候选` 查整数分值。
 *
 * 数据 t9_em.qpd：TSV `键组\t候选\t分值`，可经 [DictCrypto.openMaybe] 解密，可为 gzip 压缩。
 */
class T9Model(
    private val emit: Map<String, Int>,          // 键组+"\t"+候选 → 分值
) {

    /**
     * 先按候选自身的 T9 串查分，查不到再按输入数字串查，都没有 → 0。
     * 输入与候选 T9 串完全相同返回原分；输入是候选 T9 串的前缀且至少 2 位返回 3/4；否则 0。
     */
    fun emission(inputDigits: String, word: String, wordT9: String): Int {
        val s = emit[wordT9 + "\t" + word]
            ?: emit[inputDigits + "\t" + word]
            ?: return 0
        if (inputDigits == wordT9) return s
        // Integer arithmetic truncates: a score of 10 for input "94" against wordT9 "9426" gives
        // 7. A one-digit prefix or any other mismatch scores 0 even when a score was found.
        if (wordT9.startsWith(inputDigits) && inputDigits.length >= 2) return s * 3 / 4
        return 0
    }

    companion object {
        const val RESOURCE = "dict/t9_em.qpd"

        fun loadDefault(): T9Model {
            val ins = T9Model::class.java.classLoader.getResourceAsStream(RESOURCE)
                ?: return T9Model(emptyMap())
            val bytes = ins.use { it.readBytes() }
            return parse(bytes)
        }

        /**
         * 优先读覆盖文件 [overlayDir]/t9_em.qpd；
         * 缺失、为空或解析失败时回退内置资源。
         */
        fun load(overlayDir: File?): T9Model {
            val f = overlayDir?.let { File(it, "t9_em.qpd") }
            if (f != null && f.isFile && f.length() > 0) {
                try { return parse(f.readBytes()) } catch (_: Throwable) { /* 损坏 → 回退内置 */ }
            }
            return loadDefault()
        }

        fun parse(raw: ByteArray): T9Model {
            val bytes = DictCrypto.openMaybe(raw)
            // The first two bytes 0x1f 0x8b are the gzip magic number.
            val text = if (bytes.size >= 2 && bytes[0] == 0x1f.toByte() && bytes[1] == 0x8b.toByte()) {
                GZIPInputStream(ByteArrayInputStream(bytes)).bufferedReader(Charsets.UTF_8).readText()
            } else {
                String(bytes, Charsets.UTF_8)
            }
            val emit = HashMap<String, Int>()
            for (line in text.lineSequence()) {
                val s = line.trim(); if (s.isEmpty() || s.startsWith("#")) continue
                // 键组\t候选\t分值
                val p = s.split("\t")
                if (p.size < 3) continue
                val score = p[2].toIntOrNull() ?: continue
                // Extra columns are ignored, and a repeated key keeps the last score read.
                emit[p[0] + "\t" + p[1]] = score
            }
            return T9Model(emit)
        }
    }
}
