package io.audioengine.mobile

/**
 * Download status of a chapter, or of a content folded over its chapters.
 */
enum class DownloadStatus {
    NOT_DOWNLOADED,
    QUEUED,
    DOWNLOADING,
    PAUSED,
    DOWNLOADED
}
