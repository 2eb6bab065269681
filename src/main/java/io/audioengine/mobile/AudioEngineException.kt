package io.audioengine.mobile

/**
 * The engine's checked failure; it carries a message only.
 */
class AudioEngineException(message: String?) : Exception(message)
