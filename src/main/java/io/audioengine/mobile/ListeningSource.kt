package io.audioengine.mobile

/**
 * What the ListeningTracker records about the listener with each listening span.
 */
interface ListeningSource {
    fun getUuid(): String
    fun getSessionId(): String
    fun getPathToEar(): String
    fun getScreenState(): String
    fun getSystemInfo(): SystemInfo
    fun getAudioEngineInfo(): AudioEngineInfo
    fun getSpeed(): Float?
}
