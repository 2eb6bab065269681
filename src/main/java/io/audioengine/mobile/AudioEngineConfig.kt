package io.audioengine.mobile

import android.content.Context

/**
 * The settings the engine was initialised with, as AudioEngine supplies them.
 */
interface AudioEngineConfig {
    fun context(): Context
    fun sessionId(): String
    fun logLevel(): LogLevel
    fun version(): String
}
