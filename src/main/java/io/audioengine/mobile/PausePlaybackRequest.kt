package io.audioengine.mobile

/**
 * Asks the player to pause.
 */
class PausePlaybackRequest
