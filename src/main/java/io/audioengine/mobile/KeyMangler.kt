package io.audioengine.mobile

import android.util.Base64

/**
 * Turns audio keys from their string form into key bytes and back. Keys are Base64 strings; the
 * legacy form is a string of hex digits.
 */
object KeyMangler {

    @JvmStatic
    fun keyToBytes(key: String): ByteArray = Base64.decode(key, Base64.NO_WRAP)

    @JvmStatic
    fun keyStringToBytes(key: String): ByteArray {
        require(key.length % 2 == 0) { "Key of odd length." }
        return ByteArray(key.length / 2) { i -> key.substring(2 * i, 2 * i + 2).toInt(16).toByte() }
    }

    @JvmStatic
    fun bytesToKeyString(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
}
