package io.audioengine.mobile

/**
 * Body of a playlist request: the licence to play under and, for a download, the bit rate; a
 * playlist asked with a bit rate gives the encrypted files to store, with their keys.
 */
data class PlaylistRequest(
    val license: String?,
    val bitRate: Int?
)
