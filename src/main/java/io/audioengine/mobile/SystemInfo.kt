package io.audioengine.mobile

/**
 * The device a listening span was played on.
 */
data class SystemInfo(val model: String, val osVersion: String)
