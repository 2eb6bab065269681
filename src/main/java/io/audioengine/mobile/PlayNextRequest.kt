package io.audioengine.mobile

/**
 * Asks the player to go to the next chapter.
 */
class PlayNextRequest
