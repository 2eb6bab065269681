package io.audioengine.mobile

/**
 * The engine version and API version a listening span was played with.
 */
data class AudioEngineInfo(val version: String, val apiVersion: String)
