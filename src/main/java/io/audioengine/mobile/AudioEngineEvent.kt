/*
 * Event type that extends Exception, so it can be thrown or passed wherever a Throwable is
 * expected, carrying an optional id, error flag, numeric code and message. The companion holds the
 * code constants, grouped in the 310xx range. The deprecated Builder gathers the same four values
 * with the same defaults and hands them to the constructor in build.
 */
package io.audioengine.mobile

import kotlin.DeprecationLevel
import kotlin.ReplaceWith
import kotlin.jvm.JvmStatic

/**
 * message overrides Throwable.message, so it is what callers read back, even though the Exception
 * superclass is constructed without a message.
 */
open class AudioEngineEvent(
    open val id: String? = null,
    open val isError: Boolean? = false,
    open val code: Int? = null,
    override val message: String? = null
) : Exception() {

    companion object {
        @Deprecated("No longer used")
        const val ILLEGAL_ARGUMENT = 31001
        @Deprecated("No longer used")
        const val NOT_INITIALIZED = 31000
        @Deprecated("No longer used")
        const val CONTENT_NOT_FOUND = 31010
        const val CHAPTER_NOT_FOUND = 31011
        const val AUDIO_NOT_FOUND = 31012
        @Deprecated("No longer used")
        const val ERROR_RETRIEVING_PLAYLIST = 31013
        @Deprecated("No longer used")
        const val AUDIO_KEY_ERROR = 31030
        const val NETWORK_ERROR = 31050
        const val HTTP_ERROR = 31051
        const val UNAUTHORIZED = 31052
        const val FORBIDDEN = 31053
        @Deprecated("No longer used")
        const val CONTENT_NOT_PART_OF_ACCOUNT = 31054

        @Deprecated("With the move to Kotlin you should use constructor with named arguments.", replaceWith = ReplaceWith("AudioEngineEvent()"), level = DeprecationLevel.WARNING)
        @JvmStatic
        fun builder(): Builder = Builder()
    }

    @Deprecated("With the move to Kotlin you should use constructor with named arguments.", replaceWith = ReplaceWith("AudioEngineEvent()"), level = DeprecationLevel.WARNING)
    class Builder {
        private var id: String? = null
        private var isError: Boolean? = false
        private var code: Int? = null
        private var message: String? = null

        fun id(id: String?): Builder {
            this.id = id
            return this
        }

        fun isError(isError: Boolean?): Builder {
            this.isError = isError
            return this
        }

        fun code(code: Int?): Builder {
            this.code = code
            return this
        }

        fun message(message: String?): Builder {
            this.message = message
            return this
        }

        /**
         * Arguments go in positional order: id, isError, code, message.
         */
        fun build(): AudioEngineEvent {
            return AudioEngineEvent(id, isError, code, message)
        }
    }
}
