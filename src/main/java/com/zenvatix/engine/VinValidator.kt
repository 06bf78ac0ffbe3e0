/*
 * Checks a 17-character VIN and, when it passes, reports two possible model years, a region name
 * and the first three characters. validate uppercases the input, then rejects a wrong length or a
 * disallowed character. It compares the weighted mod-11 digit from checkDigit with the ninth
 * character. The first failure is returned as a Result carrying a Chinese message.
 */
package com.zenvatix.engine

import java.util.Locale

/**
 * VIN 17 位校验：字符合法性、字母转码、加权模 11 校验位，
 * 并给出年份、地区与 WMI。
 */
object VinValidator {
    const val LENGTH = 17

    /** 禁用字符 I/O/Q */
    val FORBIDDEN = setOf('I', 'O', 'Q')

    /** 加权向量 8-7-6-5-4-3-2-10-0-9-8-7-6-5-4-3-2，第9位校验位权重为 0 */
    private val WEIGHTS = intArrayOf(8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2)

    /** 字母转码表 A1B2C3D4E5F6G7H8J1K2L3M4N5P7R9S2T3U4V5W6X7Y8Z9 */
    private val TRANSLIT = mapOf(
        'A' to 1, 'B' to 2, 'C' to 3, 'D' to 4, 'E' to 5, 'F' to 6, 'G' to 7, 'H' to 8,
        'J' to 1, 'K' to 2, 'L' to 3, 'M' to 4, 'N' to 5, 'P' to 7, 'R' to 9,
        'S' to 2, 'T' to 3, 'U' to 4, 'V' to 5, 'W' to 6, 'X' to 7, 'Y' to 8, 'Z' to 9
    )

    /** 第10位年份代码；下标 n 对应 1980+n 或 2010+n */
    private const val YEAR_CODES = "ABCDEFGHJKLMNPRSTVWXY123456789"

    /** 第1位地区段（常见） */
    private val REGION = mapOf(
        '1' to "美国", '4' to "美国", '5' to "美国", '2' to "加拿大", '3' to "墨西哥",
        '6' to "澳大利亚", '9' to "巴西", 'J' to "日本", 'K' to "韩国", 'L' to "中国",
        'S' to "英国", 'V' to "法国/西班牙", 'W' to "德国", 'Z' to "意大利", 'R' to "中国台湾"
    )

    /** 字符合法性：0-9 与 A-Z 减 I/O/Q */
    fun isAllowedChar(c: Char): Boolean {
        // Range checks run before FORBIDDEN, so lowercase letters and punctuation fail here, which
        // is why validate uppercases first.
        if (c !in '0'..'9' && c !in 'A'..'Z') return false
        return c !in FORBIDDEN
    }

    /** 取得 VIN 单个字符的转码数值，无法转码返回 -1 */
    fun charValue(c: Char): Int =
        if (c in '0'..'9') c - '0' else TRANSLIT[c] ?: -1

    /** 计算加权校验位字符，失败返回 null */
    fun checkDigit(vin: String): Char? {
        if (vin.length != LENGTH) return null
        var sum = 0
        for (i in 0 until LENGTH) {
            val v = charValue(vin[i])
            // Any character without a value, such as a lowercase letter or I/O/Q, ends the
            // calculation with null.
            if (v < 0) return null
            // Position 9 has weight 0, so the check digit itself never affects the sum.
            sum += v * WEIGHTS[i]
        }
        // Example: a sum of 351 gives 351 % 11 = 10, so 'X'; a sum of 100 gives 1, so '1'.
        val mod = sum % 11
        return if (mod == 10) 'X' else '0' + mod
    }

    /**
     * Only valid results carry year, region and wmi; a failure sets just error.
     */
    data class Result(
        val valid: Boolean,
        val error: String? = null,
        val year: String? = null,
        val region: String? = null,
        val wmi: String? = null
    )

    fun validate(raw: String): Result {
        /**
         * Uppercasing first lets lowercase input pass the character checks.
         */
        val vin = raw.uppercase()
        if (vin.length != LENGTH) return Result(false, "长度不足17位（当前${vin.length}位）")
        for ((i, c) in vin.withIndex()) {
            if (!isAllowedChar(c)) return Result(false, "第${i + 1}位字符“$c”不合法")
        }
        val expected = checkDigit(vin) ?: return Result(false, "包含不合法字符")
        val actual = vin[8]
        if (expected != actual) return Result(false, "第9位校验不通过（应为$expected），请核对")
        /**
         * Codes repeat every 30 years, so 'A' (index 0) yields "1980/2010" and 'Y' (index 20)
         * yields "2000/2030"; a tenth character not in the table, such as '0', leaves year null.
         */
        val y = YEAR_CODES.indexOf(vin[9])
        val year = if (y >= 0) "${1980 + y}/${2010 + y}" else null
        /**
         * region is null when the first character has no entry in REGION.
         */
        return Result(true, null, year = year, region = REGION[vin[0]], wmi = vin.take(3))
    }
}
