package com.evlalio.leamos.videoplayer.models

/**
 * Answer of /v1/jwplayer/video: the address of the media file the player plays.
 */
class VideoResult(val url: String)
