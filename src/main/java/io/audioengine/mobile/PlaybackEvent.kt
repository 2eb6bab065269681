/*
 * Carries one playback status or error as an immutable value, with the id, error flag, code and
 * message required by AudioEngineEvent plus optional content, chapter and timing fields. The
 * companion object's numeric codes tell listeners which state an event reports, with the 50000
 * range for normal playback changes and the 51000 range for failures. Kotlin callers use the
 * constructor's named arguments, while older callers can still use the deprecated Builder and the
 * no-prefix accessors, which return the same property values.
 */
package io.audioengine.mobile

import kotlin.jvm.JvmStatic

/**
 * The four timing parameters have no defaults, so every direct construction must pass them, even
 * as null; only the Builder lets them be left out.
 */
data class PlaybackEvent(
    override val id: String? = null,
    override val isError: Boolean = false,
    override val code: Int? = null,
    override val message: String? = null,
    val shortMessage: String? = null,
    val content: Content? = null,
    val chapter: Chapter? = null,
    val position: Long?,
    val duration: Long?,
    val bufferedPosition: Long?,
    val bufferedPercentage: Int?
) : AudioEngineEvent() {

    /**
     * Each of these functions returns the property of the same name unchanged, alongside the
     * generated getters.
     */
    @Deprecated("With the move to Kotlin you should use the generated accessor method.", ReplaceWith("getId()"))
    fun id() = id
    @Deprecated("With the move to Kotlin you should use the generated accessor method.", ReplaceWith("getCode()"))
    fun code() = code
    @Deprecated("With the move to Kotlin you should use the generated accessor method.", ReplaceWith("getMessage()"))
    fun message() = message
    @Deprecated("With the move to Kotlin you should use the generated accessor method.", ReplaceWith("getContent()"))
    fun content() = content
    @Deprecated("With the move to Kotlin you should use the generated accessor method.", ReplaceWith("getChapter()"))
    fun chapter() = chapter
    @Deprecated("With the move to Kotlin you should use the generated accessor method.", ReplaceWith("getPosition()"))
    fun position() = position
    @Deprecated("With the move to Kotlin you should use the generated accessor method.", ReplaceWith("getDuration()"))
    fun duration() = duration
    @Deprecated("With the move to Kotlin you should use the generated accessor method.", ReplaceWith("getBufferedPercentage()"))
    fun bufferedPercentage() = bufferedPercentage

    companion object {
        /**
         * Codes from 50000 upward describe normal state changes such as start, pause, buffering,
         * seeking and progress.
         */
        const val PLAYBACK_STARTED = 50000
        const val CHAPTER_PLAYBACK_COMPLETED = 50001
        const val PLAYBACK_ENDED = 50002
        const val PLAYBACK_PAUSED = 50003
        const val PLAYBACK_STOPPED = 50004
        const val PLAYBACK_PREPARING = 50005
        const val PLAYBACK_BUFFERING_STARTED = 50006
        const val PLAYBACK_BUFFERING_ENDED = 50007
        const val SEEK_COMPLETE = 50008
        const val PLAYBACK_PROGRESS_UPDATE = 50009
        /**
         * Codes from 51000 upward are failures; nothing in this class links isError to these
         * values, so whoever creates an event must set both.
         */
        const val UNKNOWN_PLAYBACK_ERROR = 51000
        const val AUDIO_FORMAT_ERROR = 51001
        const val ERROR_PREPARING_PLAYER = 51018
        const val UNABLE_TO_ACQUIRE_AUDIO_FOCUS = 51015
        const val NO_CURRENT_CONTENT = 51030
        const val NO_CURRENT_CHAPTER = 51031
        const val AUDIO_SEEK_ERROR = 51032

        /**
         * @return A [io.audioengine.mobile.PlaybackEvent.Builder] instance.
         */
        @Deprecated("With the move to Kotlin you should use constructor with named arguments.", ReplaceWith("PlaybackEvent()"))
        @JvmStatic
        fun builder(): Builder {
            return Builder()
        }
    }

    @Deprecated("With the move to Kotlin you should use the named parameter constructor.", ReplaceWith("PlaybackEvent()"))
    class Builder {

        /**
         * Fields start at null or false, so build() succeeds even if no setter was called, and the
         * timing fields then reach the constructor as null.
         */
        private var id: String? = null
        private var isError: Boolean = false
        private var code: Int? = null
        private var message: String? = null
        private var shortMessage: String? = null
        private var content: Content? = null
        private var chapter: Chapter? = null
        private var position: Long? = null
        private var duration: Long? = null
        private var bufferedPosition: Long? = null
        private var bufferedPercentage: Int? = null

        /**
         * Each setter assigns one field and returns this builder for chaining; the String, Content
         * and Chapter setters take only non-null values, so a field set this way cannot be cleared
         * back to null on the same Builder.
         */
        fun id(id: String): Builder {
            this.id = id
            return this
        }

        fun isError(isError: Boolean): Builder {
            this.isError = isError
            return this
        }

        fun code(code: Int?): Builder {
            this.code = code
            return this
        }

        fun message(message: String): Builder {
            this.message = message
            return this
        }

        fun shortMessage(shortMessage: String): Builder {
            this.shortMessage = shortMessage
            return this
        }

        fun content(content: Content): Builder {
            this.content = content
            return this
        }

        fun chapter(chapter: Chapter): Builder {
            this.chapter = chapter
            return this
        }

        fun position(position: Long?): Builder {
            this.position = position
            return this
        }

        fun duration(duration: Long?): Builder {
            this.duration = duration
            return this
        }

        fun bufferedPosition(bufferedPosition: Long?): Builder {
            this.bufferedPosition = bufferedPosition
            return this
        }

        fun bufferedPercentage(bufferedPercentage: Int?): Builder {
            this.bufferedPercentage = bufferedPercentage
            return this
        }

        /**
         * Fields are passed by position in constructor order, so reordering constructor parameters
         * of the same type, such as position and duration, would silently swap values here.
         */
        fun build() = PlaybackEvent(
                id,
                isError,
                code,
                message,
                shortMessage,
                content,
                chapter,
                position,
                duration,
                bufferedPosition,
                bufferedPercentage
        )
    }
}
