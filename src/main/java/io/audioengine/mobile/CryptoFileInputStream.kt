package io.audioengine.mobile

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

/**
 * Reads the plain audio of a file MrCrypto wrote: chunk after chunk, each decrypted with the
 * chapter's key. The file may still be growing; what is on disk so far is read.
 */
class CryptoFileInputStream @Throws(AudioEngineException::class, IOException::class) constructor(
        private val file: File,
        private val mrCrypto: MrCrypto,
        key: String?) : InputStream() {

    private val input = FileInputStream(file)
    private val chunk = ByteArray(mrCrypto.chunkSize)
    private var chunkLength = 0
    private var chunkOffset = 0
    /** Bytes of the file consumed so far: whole chunks with their IVs. */
    private var consumed = 0L

    init {
        try {
            mrCrypto.decryptFrom(input, key ?: throw AudioEngineException("No key for " + file.name))
        } catch (e: Throwable) {
            input.close()
            throw e
        }
    }

    /**
     * Moves to a position in the plain audio: skips the whole chunks before it, then decrypts its
     * chunk and drops the bytes before the position.
     */
    @Throws(AudioEngineException::class, IOException::class)
    fun seekTo(position: Long) {
        var toSkip = position / mrCrypto.chunkSize * mrCrypto.chunkOnDiskSize
        consumed += toSkip
        while (toSkip > 0) {
            val skipped = input.skip(toSkip)
            if (skipped <= 0) break
            toSkip -= skipped
        }
        val drop = (position % mrCrypto.chunkSize).toInt()
        if (drop > 0 && fill()) {
            chunkOffset = Math.min(drop, chunkLength)
        }
    }

    /** Decrypts the next chunk once the current one is used up; false at the end of the file. */
    private fun fill(): Boolean {
        if (chunkOffset < chunkLength) return true
        if (consumed >= file.length()) return false
        try {
            chunkLength = mrCrypto.read(chunk, 0)
        } catch (e: AudioEngineException) {
            throw IOException(e.message)
        }
        chunkOffset = 0
        consumed += mrCrypto.chunkOnDiskSize
        return chunkLength > 0
    }

    @Throws(IOException::class)
    override fun read(): Int {
        if (!fill()) return -1
        return chunk[chunkOffset++].toInt() and 0xff
    }

    @Throws(IOException::class)
    override fun read(bytes: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (!fill()) return -1
        val n = Math.min(length, chunkLength - chunkOffset)
        System.arraycopy(chunk, chunkOffset, bytes, offset, n)
        chunkOffset += n
        return n
    }

    @Throws(IOException::class)
    override fun close() {
        input.close()
        try {
            mrCrypto.close()
        } catch (e: AudioEngineException) {
            throw IOException(e.message)
        }
    }
}
