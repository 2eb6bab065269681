package io.audioengine.mobile

/**
 * Asks the player to stop.
 */
class StopRequest
