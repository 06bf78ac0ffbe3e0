/*
 * Returns the dictionary package bytes unchanged, the very same array passed in.
 */
package com.zenvatix.engine

/** 词库包读取入口：包以明文发布，原样返回。 */
object DictCrypto {
    fun openMaybe(bytes: ByteArray): ByteArray = bytes
}
