/*
 * Forwards reads from an okio Source and reports the running byte count to a MoveProgressListener
 * for the given content and chapter. The count is measured against the file length captured at
 * construction.
 */
package io.audioengine.mobile

import java.io.File
import java.io.IOException
import okio.Buffer
import okio.ForwardingSource
import okio.Source

class MoveProgressSource(private val content: Content,
                         private val chapter: Chapter,
                         file: File,
                         private val progressListener: MoveProgressListener,
                         source: Source) : ForwardingSource(source) {
    private var totalBytesRead: Long = 0
    private var chapterLength: Long = file.length()
    private var percentage: Int = 0
    private var lastPercentage: Int = 0

    @Throws(IOException::class)
    override fun read(sink: Buffer, byteCount: Long): Long {
        val bytesRead = super.read(sink, byteCount)
        // The end-of-stream read adds nothing to the total.
        totalBytesRead += if (bytesRead != -1L) bytesRead else 0
        if (chapterLength != 0L) {
            // Integer math truncates, so 150 of 1000 bytes gives 15. A zero-length file leaves the
            // percentage at 0 and avoids dividing by zero.
            percentage = (totalBytesRead * 100 / chapterLength).toInt()
        }
        // Reports only when the percent changes, but on every read once at 100, and the final -1
        // read always reports with its done flag set.
        if (percentage != lastPercentage || percentage == 100 || bytesRead == -1L) {
            lastPercentage = percentage
            progressListener.update(content, chapter, totalBytesRead, chapterLength, bytesRead == -1L)
        }

        return bytesRead
    }
}
