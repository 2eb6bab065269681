package io.audioengine.mobile

/**
 * One chapter of a content. Two chapters are equal when they have the same content id, part and
 * chapter number, whatever else they carry, so a chapter built from those three finds its loaded
 * or stored copy. url is the chapter's audio: the server's address, or the file's URI once it is
 * downloaded.
 */
data class Chapter(
    val contentId: String? = null,
    val part: Int = 0,
    val chapter: Int = 0,
    val duration: Long = 0,
    val size: Long = 0,
    val url: String? = null,
    val key: String? = null,
    val playlistToken: String? = null,
    val downloadStatus: DownloadStatus = DownloadStatus.NOT_DOWNLOADED
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Chapter) return false
        return contentId == other.contentId && part == other.part && chapter == other.chapter
    }

    override fun hashCode(): Int {
        var result = contentId?.hashCode() ?: 0
        result = 31 * result + part
        result = 31 * result + chapter
        return result
    }

    fun friendlyName(): String = "Part $part, Chapter $chapter"

    @Deprecated("With the move to Kotlin you should use the generated accessor method.", ReplaceWith("getPart()"))
    fun part() = part
    @Deprecated("With the move to Kotlin you should use the generated accessor method.", ReplaceWith("getChapter()"))
    fun chapter() = chapter
    @Deprecated("With the move to Kotlin you should use the generated accessor method.", ReplaceWith("getUrl()"))
    fun url() = url
    @Deprecated("With the move to Kotlin you should use the generated accessor method.", ReplaceWith("getKey()"))
    fun key() = key
    @Deprecated("With the move to Kotlin you should use the generated accessor method.", ReplaceWith("getPlaylistToken()"))
    fun playlistToken() = playlistToken
    @Deprecated("With the move to Kotlin you should use the generated accessor method.", ReplaceWith("getDownloadStatus()"))
    fun downloadStatus() = downloadStatus

    fun toBuilder(): Builder = Builder(this)

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }

    /**
     * Builds a chapter from another (or an empty one), changing the fields set.
     */
    class Builder @JvmOverloads constructor(private var chapter: Chapter = Chapter()) {
        fun contentId(contentId: String?) = apply { chapter = chapter.copy(contentId = contentId) }
        fun part(part: Int) = apply { chapter = chapter.copy(part = part) }
        fun chapter(number: Int) = apply { chapter = chapter.copy(chapter = number) }
        fun url(url: String?) = apply { chapter = chapter.copy(url = url) }
        fun playlistToken(playlistToken: String?) = apply { chapter = chapter.copy(playlistToken = playlistToken) }

        fun build() = chapter
    }
}
