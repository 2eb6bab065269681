package io.audioengine.mobile

import timber.log.Timber

/**
 * Logs the engine's lines at or above the configured level, tagged with the engine's tag and
 * version.
 */
class FindawayDebugTree(private val loggingConfig: LoggingConfig) : Timber.DebugTree() {

    override fun isLoggable(tag: String?, priority: Int): Boolean {
        val level = loggingConfig.logLevel() ?: return false
        return priority >= level.priority
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        super.log(priority, loggingConfig.tag + "-" + loggingConfig.version + (if (tag != null) ":$tag" else ""), message, t)
    }
}
