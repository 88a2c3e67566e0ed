/*
 * Offers MD5 helpers over the UTF-8 bytes of a string: md5Hex returns the digest as 32 lowercase
 * hex characters, and imageResizerKey returns the same digest as unpadded URL-safe Base64.
 */
package com.garvotix.music.core.data.legacy

import android.util.Base64
import java.security.MessageDigest

object EncodingUtils {
    private val HEX_ARRAY = "0123456789abcdef".toCharArray()

    fun md5Hex(src: String): String {
        return bytesToHex(md5(src.toByteArray(Charsets.UTF_8)))
    }

    fun imageResizerKey(src: String): String {
        // The 16 digest bytes encode to 24 Base64 characters ending in "==", so removing padding
        // leaves 22.
        var b64 = Base64.encodeToString(md5(src.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
        b64 = b64.replace('+', '-')
        b64 = b64.replace('/', '_')
        return b64.replace("=", "")
    }

    private fun md5(src: ByteArray): ByteArray {
        return MessageDigest.getInstance("MD5").digest(src)
    }

    private fun bytesToHex(bytes: ByteArray): String {
        val hexChars = CharArray(bytes.size * 2)
        for (j in bytes.indices) {
            // Masking with 0xFF undoes sign extension, so byte -1 becomes 255 and is written as
            // "ff".
            val v = bytes[j].toInt() and 0xFF
            hexChars[j * 2] = HEX_ARRAY[v ushr 4]
            hexChars[j * 2 + 1] = HEX_ARRAY[v and 0x0F]
        }
        return String(hexChars)
    }
}
