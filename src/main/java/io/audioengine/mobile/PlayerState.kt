package io.audioengine.mobile

/**
 * State of the media player as sent on the PlayerStateBus.
 */
enum class PlayerState {
    IDLE,
    PREPARING,
    BUFFERING,
    PLAYING,
    PAUSED,
    STOPPED
}
