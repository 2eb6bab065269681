package io.audioengine.mobile

/**
 * Told of the bytes of a chapter file copied so far while content is moved.
 */
interface MoveProgressListener {
    fun update(content: Content, chapter: Chapter, bytesRead: Long, contentLength: Long, done: Boolean)
}
