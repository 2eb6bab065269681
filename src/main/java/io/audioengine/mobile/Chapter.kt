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

    fun toBuilder(): Builder = Builder().contentId(contentId).part(part).chapter(chapter).duration(duration)
            .size(size).url(url).key(key).playlistToken(playlistToken).downloadStatus(downloadStatus)

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }

    class Builder {
        private var contentId: String? = null
        private var part: Int = 0
        private var chapter: Int = 0
        private var duration: Long = 0
        private var size: Long = 0
        private var url: String? = null
        private var key: String? = null
        private var playlistToken: String? = null
        private var downloadStatus: DownloadStatus = DownloadStatus.NOT_DOWNLOADED

        fun contentId(contentId: String?) = apply { this.contentId = contentId }
        fun part(part: Int) = apply { this.part = part }
        fun chapter(chapter: Int) = apply { this.chapter = chapter }
        fun duration(duration: Long) = apply { this.duration = duration }
        fun size(size: Long) = apply { this.size = size }
        fun url(url: String?) = apply { this.url = url }
        fun key(key: String?) = apply { this.key = key }
        fun playlistToken(playlistToken: String?) = apply { this.playlistToken = playlistToken }
        fun downloadStatus(downloadStatus: DownloadStatus) = apply { this.downloadStatus = downloadStatus }

        fun build() = Chapter(contentId, part, chapter, duration, size, url, key, playlistToken, downloadStatus)
    }
}
