package io.audioengine.mobile

import android.content.Context
import timber.log.Timber

/**
 * Keeps the span of seconds listened to in a row: a span runs while the seconds reported belong to
 * the same chapter and follow one another, and ends when playback stops or jumps. Each ended span
 * is recorded with what the source tells of the listener.
 */
class ListeningTracker(context: Context, private val source: ListeningSource) {

    private var started = false
    private var playlistToken: String? = null
    private var content: Content? = null
    private var chapter: Chapter? = null
    private var firstSecond = 0L
    private var lastSecond = 0L

    fun start() {
        started = true
        Timber.d("Listening tracker started for listener %s", source.getUuid())
    }

    @Synchronized
    fun listenToSecond(playlistToken: String?, content: Content, chapter: Chapter, second: Long) {
        if (!started) return
        val current = this.chapter
        if (current != null && (current != chapter || second < lastSecond || second > lastSecond + 1)) {
            listeningEnded()
        }
        if (this.chapter == null) {
            this.playlistToken = playlistToken
            this.content = content
            this.chapter = chapter
            firstSecond = second
        }
        lastSecond = second
    }

    @Synchronized
    fun listeningEnded() {
        val chapter = this.chapter ?: return
        Timber.i("Listened to %s %s seconds %d-%d (token %s, session %s, %s, screen %s, speed %s, %s, %s)",
                content?.id, chapter.friendlyName(), firstSecond, lastSecond, playlistToken,
                source.getSessionId(), source.getPathToEar(), source.getScreenState(), source.getSpeed(),
                source.getSystemInfo(), source.getAudioEngineInfo())
        this.chapter = null
        this.content = null
        this.playlistToken = null
    }
}
