package io.audioengine.mobile

/**
 * Asks the player to go to the previous chapter.
 */
class PlayPreviousRequest
