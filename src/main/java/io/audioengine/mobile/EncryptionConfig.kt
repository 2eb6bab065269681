package io.audioengine.mobile

import javax.crypto.Cipher

/**
 * How MrCrypto chunks and ciphers audio files.
 */
interface EncryptionConfig {
    fun chunckSize(): Int
    fun cipher(): Cipher?
}
