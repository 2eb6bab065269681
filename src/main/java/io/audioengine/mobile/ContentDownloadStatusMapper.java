/*
 * Folds the downloadStatus of all rows of a cursor into one DownloadStatus with the same rules,
 * rule for rule, as ChapterDownloadStatusMapper; the cursor is left open and positioned past the
 * last row.
 */
package io.audioengine.mobile;

import android.database.Cursor;

import rx.functions.Func1;

class ContentDownloadStatusMapper implements Func1<Cursor, DownloadStatus> {
    @Override
    public DownloadStatus call(Cursor cursor) {
        boolean hasPaused = false;
        boolean hasDownloading = false;
        boolean hasDownloaded = false;
        boolean hasNotDownloaded = false;
        DownloadStatus downloadStatus;

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                String status = Db.Companion.getString(cursor, "downloadStatus");
                // Missing values are treated like NOT_DOWNLOADED, and queued rows are grouped with
                // downloading ones.
                if (status == null || status.equals(DownloadStatus.NOT_DOWNLOADED.toString())) {
                    hasNotDownloaded = true;
                } else if (status.equals(DownloadStatus.DOWNLOADING.toString()) ||
                        status.equals(DownloadStatus.QUEUED.toString())) {
                    hasDownloading = true;
                } else if (status.equals(DownloadStatus.PAUSED.toString())) {
                    hasPaused = true;
                } else if (status.equals(DownloadStatus.DOWNLOADED.toString())) {
                    hasDownloaded = true;
                }
                cursor.moveToNext();
            }
            // One active row makes the whole result DOWNLOADING; otherwise a paused row, or a mix
            // of finished and unstarted rows, yields PAUSED. For example, DOWNLOADED, DOWNLOADED
            // and null gives PAUSED.
            if (hasDownloading) {
                downloadStatus = DownloadStatus.DOWNLOADING;
            } else if (hasPaused ||
                    (hasDownloaded && hasNotDownloaded)) {
                downloadStatus = DownloadStatus.PAUSED;
            } else if (hasNotDownloaded) {
                downloadStatus = DownloadStatus.NOT_DOWNLOADED;
            } else if (hasDownloaded) {
                downloadStatus = DownloadStatus.DOWNLOADED;
            } else {
                // Only rows with unrecognized status strings end up here.
                downloadStatus = DownloadStatus.NOT_DOWNLOADED;
            }
        } else {
            // No rows at all means not downloaded.
            downloadStatus = DownloadStatus.NOT_DOWNLOADED;
        }

        return downloadStatus;
    }
}
