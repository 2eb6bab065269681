package io.audioengine.mobile

/**
 * The chapters of a content as the playlist endpoint gives them, with the token the playlist was
 * issued under.
 */
data class Playlist(
    val token: String? = null,
    val chapters: List<Chapter> = emptyList()
) {

    class Builder {
        private var chapters: List<Chapter> = emptyList()

        fun chapters(chapters: List<Chapter>) = apply { this.chapters = chapters }

        fun build() = Playlist(chapters = chapters)
    }
}
