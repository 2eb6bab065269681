/*
 * Reports download progress for one chapter to a ProgressListener while an OkHttp response body is
 * read. source() wraps the underlying stream once in a counting ForwardingSource and caches the
 * buffered result. Each read turns the running byte total into a whole percentage of the length
 * captured at construction.
 */
package io.audioengine.mobile

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer
import okio.Source

class ProgressResponseBody(
    private val responseBody: ResponseBody,
    private val progressListener: ProgressListener,
    private val download: Download,
    private val chapter: Chapter
) : ResponseBody() {
    private var bufferedSource: BufferedSource? = null
    private val length: Long = responseBody.contentLength()

    override fun contentType(): MediaType? = responseBody.contentType()
    override fun contentLength() = responseBody.contentLength()

    override fun source(): BufferedSource {
        if (bufferedSource == null) {
            // The inner source() call is the private extension below, so the cached stream is the
            // counting wrapper, and later calls reuse it with its counters.
            bufferedSource = responseBody.source().source().buffer()
        }
        return bufferedSource as BufferedSource
    }

    private fun Source.source(): Source {
        return object : ForwardingSource(this) {
            var percentage = 0
            var lastPercentage = 0
            var totalBytesRead = 0L

            override fun read(sink: Buffer, byteCount: Long): Long {
                val bytesRead = super.read(sink, byteCount)
                // okio returns -1 at end of stream, which adds nothing to the total.
                totalBytesRead += if (bytesRead != -1L) bytesRead else 0L

                if (length != 0L)
                    // Integer division truncates, so 1999 of 2000 bytes gives 99, not 100.
                    percentage = (totalBytesRead * 100 / length).toInt()
                // This reports only when the whole percentage changes. At 100 it reports on every
                // read, and the end-of-stream read always reports, so completion is still signalled.
                if (percentage != lastPercentage || percentage == 100 || bytesRead == -1L) {
                    lastPercentage = percentage
                    progressListener.update(download, chapter, totalBytesRead, length, bytesRead == -1L)
                }

                return bytesRead
            }
        }
    }
}
