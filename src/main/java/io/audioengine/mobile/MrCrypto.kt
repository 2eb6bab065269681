/*
 * Encrypts and decrypts a stream in fixed-size chunks, using the cipher and chunk size from
 * EncryptionConfig. Each chunk is kept on disk as a fresh 16-byte IV followed by its ciphertext.
 * An instance is bound once, by encryptTo or decryptFrom, to a stream and to a key converted by
 * stringToKey. After that, each write call emits one chunk and each read call decodes one. The
 * cipher, IV and buffers are fields reused across calls, so one instance serves one stream.
 */
package io.audioengine.mobile

import android.content.Context
import java.io.InputStream
import java.io.OutputStream
import java.security.SecureRandom
import java.util.regex.Pattern
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.inject.Inject
import timber.log.Timber

class MrCrypto @Inject constructor(private val context: Context, private val encryptionConfig: EncryptionConfig) {
    private val buf: ByteArray
    private val out: ByteArray
    private val cipher: Cipher?
    val chunkSize: Int

    var done: Boolean = false
    private var key: SecretKey? = null
    private var mIv: IvParameterSpec? = null
    private var os: OutputStream? = null
    private var input: InputStream? = null
    private var mode = MODE_UNSET

    /**
     * This is the plaintext chunk size plus the 16-byte IV stored in front of it.
     */
    val chunkOnDiskSize: Int
        get() = chunkSize + 16

    init {
        this.chunkSize = encryptionConfig.chunckSize()
        this.buf = ByteArray(encryptionConfig.chunckSize() + 16)
        this.out = ByteArray(encryptionConfig.chunckSize())
        this.cipher = encryptionConfig.cipher()
    }

    fun encryptedSize(fileSize: Long): Long {
        val chunkSize = this.chunkSize
        return if (fileSize % chunkSize > 0) {
            // With chunkSize 1000, a 2500-byte file gives 2*1016 + 500 + 16 = 2548.
            fileSize / chunkSize * (chunkSize + 16) + fileSize % chunkSize + 16
        } else {
            fileSize / chunkSize * (chunkSize + 16)
        }
    }

    fun originalSize(encryptedSize: Long): Long {
        // Rounds the chunk count up, then removes one 16-byte IV per chunk. For example, 2548
        // bytes with chunkSize 1000 gives ceil(2548/1016) = 3 chunks and 2548 - 48 = 2500.
        val chunks = Math.ceil(encryptedSize.toDouble() / chunkOnDiskSize.toDouble()).toLong()
        return encryptedSize - chunks * 16
    }

    @Throws(AudioEngineException::class)
    fun stringToKey(key: String): SecretKeySpec {
        var secretSpec: SecretKeySpec
        try {
            // Keys whose length is not 32 skip the base64 check entirely.
            if (key.length != 32) {
                secretSpec = SecretKeySpec(KeyMangler.keyToBytes(key), "AES")
            } else {
                // Base64 keys fall back to the legacy conversion once playback with them has failed
                secretSpec = if (base64Encoded(key) && !this.context.getSharedPreferences("PLAYBACK_ERROR", Context.MODE_PRIVATE)
                                .getBoolean(key + "-playback-error", false)) {
                    SecretKeySpec(KeyMangler.keyToBytes(key), "AES")
                } else {
                    SecretKeySpec(KeyMangler.keyStringToBytes(key), "AES")
                }
            }
            return secretSpec
        } catch (e: Exception) {
            Timber.e(e, "Exception: %s", e.message)
            throw AudioEngineException(e.message)
        }

    }

    @Throws(AudioEngineException::class)
    fun encryptTo(os: OutputStream, skey: String) {
        // The key is converted before the mode check, so a bad key fails first even on an instance
        // that is already bound.
        this.key = stringToKey(skey)
        if (mode != MODE_UNSET) {
            throw AudioEngineException(
                    "Encryption or decryption mode as already been selected for this instance.")
        }
        this.os = os
        mode = MrCrypto.ENCRYPT_MODE
    }

    fun randomIVBytes(): ByteArray {
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        return bytes
    }

    @Throws(AudioEngineException::class)
    fun decryptFrom(input: InputStream, skey: String) {
        this.key = stringToKey(skey)
        if (mode != MODE_UNSET) {
            throw AudioEngineException(
                    "Encryption or decryption mode as already been selected for this instance.")
        }
        this.input = input
        mode = MrCrypto.DECRYPT_MODE
    }

    @Throws(AudioEngineException::class)
    fun write(buf: ByteArray, off: Int, length: Int) {
        try {
            // Each call makes a new IV and writes exactly one on-disk chunk. Length must not
            // exceed chunkSize, because out holds only chunkSize bytes.
            val iv = randomIVBytes()
            mIv = IvParameterSpec(iv)
            if (cipher == null) {
                throw AudioEngineException("Cipher not initialized.")
            }
            cipher.init(Cipher.ENCRYPT_MODE, key, mIv)
            cipher.doFinal(buf, off, length, out)
            if (os == null) {
                throw NullPointerException()
            }
            (os as OutputStream).write(iv, 0, iv.size)
            (os as OutputStream).write(out, 0, length)
        } catch (e: Exception) {
            println("EXCEPTION writing to output: " + e.message)
            throw AudioEngineException(e.toString())
        }

    }

    @Throws(AudioEngineException::class)
    fun read(bytes: ByteArray, off: Int): Int {
        if (mode != MrCrypto.DECRYPT_MODE) {
            throw AudioEngineException("This MrCrypto instance is not in decrypt mode. Did you rememeber to call decryptFrom ()?")
        }
        // done is set once the input stream ends, so the call after a short final chunk returns
        // -1.
        if (done) return -1

        try {
            var i = 0
            var len = 0

            // The IV goes into its own array, but i continues from 16. This leaves the first 16
            // bytes of buf unused, and the ciphertext lands at offset 16.
            val iv = ByteArray(16)
            while (i < iv.size) {
                if (input == null) {
                    throw NullPointerException()
                }
                val c = input!!.read()
                if (c == -1) {
                    throw AudioEngineException("end of file during header")
                }
                iv[i] = c.toByte()
                i++
            }

            val maxToRead = chunkSize + 16
            // The loop repeats because the stream may return fewer bytes than asked for.
            while (i < maxToRead) {
                if (input == null) {
                    throw NullPointerException()
                }
                val nRead = input!!.read(buf, i, maxToRead - i)
                if (nRead == -1) {
                    println("received -1 from underlying input stream")
                    done = true
                    break
                }
                i += nRead
            }
            mIv = IvParameterSpec(iv)
            if (cipher == null) {
                throw AudioEngineException("Cipher not initialized.")
            }
            cipher.init(Cipher.DECRYPT_MODE, key, mIv)
            // A full chunk decrypts chunkSize bytes from offset 16. A short last chunk decrypts
            // only what arrived, so 516 bytes read gives 500. The bytes array must have room from
            // off.
            len = if (i == maxToRead)
                cipher.doFinal(buf, 16, chunkSize, bytes, off)
            else
                cipher.doFinal(buf, 16, i - 16, bytes, off)
            return len
        } catch (e: Exception) {
            throw AudioEngineException(e.toString())
        }

    }

    private fun base64Encoded(key: String): Boolean {
        // Matches a whole string of base64 groups with optional = padding.
        val p = Pattern.compile("^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)$")
        return p.matcher(key).matches()
    }

    @Throws(AudioEngineException::class)
    fun close() {

    }

    companion object {
        /**
         * MODE_UNSET is the starting state. encryptTo or decryptFrom moves an instance to one of
         * the other modes, and nothing sets it back.
         */
        private val ENCRYPT_MODE: Short = 1
        private val DECRYPT_MODE: Short = 2
        private val MODE_UNSET: Short = 3

        @JvmStatic
        fun randomKey(): String {
            val bytes = ByteArray(16)
            SecureRandom().nextBytes(bytes)
            return KeyMangler.bytesToKeyString(bytes)
        }
    }
}
