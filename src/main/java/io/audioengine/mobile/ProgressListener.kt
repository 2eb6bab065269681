package io.audioengine.mobile

/**
 * Told of the bytes of a chapter's download read so far.
 */
interface ProgressListener {
    fun update(download: Download, chapter: Chapter, complete: Long, total: Long, done: Boolean)
}
