package io.audioengine.mobile

/**
 * Asks the player to seek to a position (ms) in the current chapter.
 */
class SeekRequest(@JvmField val position: Long)
