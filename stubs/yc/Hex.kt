// Working replacement for outside utilities that are not served: the UTF-8 charset and hex text.
package yc

import java.nio.charset.Charset

val UTF8: Charset = Charsets.UTF_8

/** Two hex digits a byte; throws IllegalArgumentException on other text or an odd length. */
fun String.hexToBytes(): ByteArray {
    require(length % 2 == 0) { "odd length: $this" }
    return ByteArray(length / 2) { (hexDigit(this[2 * it]) shl 4 or hexDigit(this[2 * it + 1])).toByte() }
}

private fun hexDigit(c: Char): Int = Character.digit(c, 16).also { require(it >= 0) { "not hex: $c" } }

fun ByteArray.toHexString(): String = joinToString("") { "%02x".format(it) }
