package io.audioengine.mobile

/**
 * What the engine's log lines are tagged with, and the config whose current log level they obey.
 */
class LoggingConfig(
    val tag: String,
    val version: String,
    private val config: AudioEngineConfig
) {
    fun logLevel(): LogLevel? = config.logLevel()
}
