/*
 * Stores and queries audiobook data in SQLite through SqlBrite, using three tables: `content`
 * holds title metadata, `chapters` holds rows keyed by contentId plus part and chapter numbers
 * with download status, duration and size, and `audio` holds a download root per contentId. Reads
 * return rx Observables from createQuery, which SqlBrite re-runs and re-emits whenever the named
 * table changes. Several methods instead block on the first emission to get a plain value. Writes
 * go through BriteDatabase insert, update and delete, and chapter batches share one transaction.
 * Download status, progress and size figures are all derived from the chapter rows.
 */
package io.audioengine.mobile

import android.content.ContentValues
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import com.squareup.sqlbrite.BriteDatabase
import io.audioengine.mobile.DownloadStatus.DOWNLOADED
import io.audioengine.mobile.DownloadStatus.NOT_DOWNLOADED
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import rx.Observable
import timber.log.Timber

@Singleton
class PersistenceEngine @Inject constructor(private val db: BriteDatabase) {

    /**
     * Turns off SqlBrite query logging on the shared database as soon as the single injected
     * instance is built.
     */
    init {
        db.setLoggingEnabled(false)
    }

    // region Audio
    fun printAudioTable() {
        // Blocks until the first result of a full scan of `audio` and logs each mapped row at
        // debug level. The audio-root methods call this before they do their work, so each of
        // those calls pays for one full table read.
        val currentRoots = db.createQuery("audio", "SELECT * FROM audio")
                .mapToList(DatabaseHelper.AUDIO_ROOT_MAPPER)
                .toBlocking()
                .first()
        currentRoots.forEach {
            Timber.d("ROOT: %s", it.toString())
        }
    }
    /**
     * Retrieve the location where downloaded audio is stored for the specified [contentId].
     *
     * @param contentId the content id of the title to retrieve the location for.
     *
     * @return if the location has been set, it will be returned, otherwise `null`.
     */
    fun getAudioRoot(contentId: String): Observable<String?> {
        // The table is logged when this method is called, not when the result is subscribed to.
        // The returned observable emits null while no row exists for contentId and emits again
        // after each change to `audio`.
        printAudioTable()
        return db.createQuery(
                "audio",
                "SELECT downloadRoot FROM audio WHERE contentId = ?",
                contentId)
                .mapToOneOrDefault(DatabaseHelper.STRING_MAPPER, null)
    }

    /**
     * Determines if there is download audio location data for the specified [contentId].
     *
     * @param contentId for the content to check if there is download audio location data.
     * @return `true` if there is download audio location data for the specified [contentId], `false` otherwise.
     */
    fun hasAudioRoot(contentId: String): Boolean {
        // Blocks for the first emission. A matching row maps to 1, and no row gives the null
        // default, which maps to 0, so the result is true only when a row exists.
        val count: Int? = db.createQuery(
                "audio",
                "SELECT * FROM audio WHERE contentId = ?",
                contentId)
                .mapToOneOrDefault(DatabaseHelper.CONTENT_ID_MAPPER, null)
                .map { if (it != null) 1 else 0 }
                .toBlocking()
                .first()

        return count != null && count == 1
    }

    /**
     * Sets the corrected audio location for the specified [contentId]. It will be different from the current location.
     * @see setCurrentAudioRoot
     *
     * @param contentId of the content to have the corrected download location set.
     * @param root of the audio.
     */
    fun setNewAudioRoot(contentId: String, root: String) {
        var rootLocation = root
        Timber.d("Setting new audio root to %s.", rootLocation)
        printAudioTable()
        // Blocks to log the stored root before the corrected one is written.
        Timber.d("With current %s", getAudioRoot(contentId).toBlocking().first())
        // Normalises the root to end in the platform separator, so "/sdcard/books" is stored as
        // "/sdcard/books/" and stays equal to a value that already has the slash.
        if (!rootLocation.endsWith(File.separator)) {
            rootLocation += File.separator
        }
        val values = ContentValues()
        values.put("newDownloadRoot", rootLocation)
        // This is an update only. If setCurrentAudioRoot has not created a row for contentId yet,
        // no row matches and nothing is stored.
        db.update("audio", values, "contentId = ?", contentId)
    }

    /**
     * Sets the current audio location for the specified [contentId]. It will be different from the corrected location.
     * @see setNewAudioRoot
     *
     * @param contentId  of the content to have the current download location set.
     * @param root of the audio.
     */
    fun setCurrentAudioRoot(contentId: String, root: String) {
        var rootLocation = root
        Timber.d("Setting current audio root to %s.", rootLocation)
        printAudioTable()
        if (!rootLocation.endsWith(File.separator)) {
            rootLocation += File.separator
        }
        val values = ContentValues()
        values.put("contentId", contentId)
        values.put("downloadRoot", rootLocation)
        // If the insert conflicts with an existing row, SQLite's REPLACE deletes that row first.
        // Columns not in values, such as newDownloadRoot, are therefore not carried into the new
        // row.
        db.insert("audio", values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Deletes the audio location for the specified [contentId].
     *
     * @param contentId for the content to have the audio location be deleted.
     */
    fun deleteAudioRoot(contentId: String) {
        Timber.d("Deleting audio root for %s", contentId)
        printAudioTable()
        db.delete("audio", "contentId = ?", contentId)
    }
    // endregion

    // region Get
    /**
     * Retrieve the content info for the specified [contentId].
     *
     * @param contentId of the content to be retrieved.
     */
    fun getContent(contentId: String): Observable<Content?> {
        // Emits null while no content row matches, then emits again on every change to `content`.
        return db.createQuery("content", "SELECT * FROM content WHERE contentId = ?", contentId)
                .mapToOneOrDefault(DatabaseHelper.CONTENT_MAPPER, null)
    }

    fun getContent(downloadStatus: DownloadStatus): Observable<List<String>> {
        Timber.d("Getting content list for status %s", downloadStatus)
        // GROUP BY yields each contentId once, so only content that has at least one chapter row
        // can appear. Each id is checked by blocking on status(), and the whole filter runs again
        // whenever `chapters` changes.
        return db.createQuery("chapters", "SELECT contentId FROM chapters GROUP BY contentId")
                .mapToList(DatabaseHelper.CONTENT_ID_MAPPER)
                .flatMap { contentIds: List<String> ->
                    val correctIds: MutableList<String> = mutableListOf()
                    contentIds.forEach { contentId: String ->
                        if (status(contentId).toBlocking().first() == downloadStatus) {
                            correctIds.add(contentId)
                        }
                    }

                    Observable.just(correctIds)
                }
    }

    /**
     * The `!!` operators throw NullPointerException when part or chapter is null, before any query
     * runs.
     */
    fun getChapter(contentId: String, part: Int?, chapter: Int?): Observable<Chapter?> {
        return db.createQuery("chapters",
                "SELECT * FROM chapters WHERE contentId = ? AND partNumber = ? AND chapterNumber = ?",
                contentId, part!!.toString(), chapter!!.toString())
                .mapToOneOrDefault(DatabaseHelper.CHAPTER_MAPPER, null)
    }

    /**
     * Sorts by part first and then by chapter, so part 1 chapter 10 comes before part 2 chapter 1.
     */
    fun getChapters(contentId: String): Observable<List<Chapter>> {
        return db.createQuery("chapters",
                "SELECT * FROM chapters WHERE contentId = ? ORDER BY partNumber ASC, chapterNumber ASC",
                contentId)
                .mapToList(DatabaseHelper.CHAPTER_MAPPER)
    }

    fun getChapters(status: DownloadStatus): Observable<List<Chapter>> {
        return db.createQuery("chapters", "SELECT * FROM chapters WHERE downloadStatus = ?",
                status.toString())
                .mapToList(DatabaseHelper.CHAPTER_MAPPER)
    }

    /**
     * take(1) limits the result to a single snapshot of `audio`, so this observable completes and
     * does not track later changes. Each row is emitted on its own, and only rows whose mapped
     * newLocation is non-null are kept.
     */
    fun getCorruptAudio(): Observable<AudioRoot> {
        Timber.d("Getting corrupt audio...")
        printAudioTable()
        return db.createQuery("audio", "SELECT * FROM audio")
                .mapToList(DatabaseHelper.AUDIO_ROOT_MAPPER)
                .take(1)
                .flatMapIterable { audioRoots ->
                    Timber.d("Got list of %d locations", audioRoots.size)
                    audioRoots
                }
                .filter { audioRoot: AudioRoot ->
                    Timber.d("Checking location %s", audioRoot)
                    audioRoot.newLocation != null
                }
    }
    // endregion

    // region Update
    fun buildUpdate(content: Content): ContentValues {
        // Copies every Content field into ContentValues. put(content) writes these values with
        // REPLACE.
        return DatabaseHelper.ContentBuilder()
                .contentId(content.id)
                .title(content.title)
                .subTitle(content.subTitle)
                .description(content.description)
                .coverUrl(content.coverUrl)
                .abridgement(content.abridgement)
                .publisher(content.publisher)
                .language(content.language)
                .size(content.size)
                .runtime(content.runtime)
                .copyright(content.copyright)
                .commonCore(content.commonCore)
                .chapterized(content.chapterized)
                .gradeLevel(content.gradeLevel)
                .sampleUrl(content.sampleUrl)
                .series(content.series)
                .aquisitionStatus(content.titleAcquisitionStatus)
                .streetDate(content.streetDate)
                .timesBestSellerDate(content.timesBestsellerDate)
                .metadataSignature(content.metadataSig)
                .build()
    }

    /**
     * Used to update rows that already exist. Empty strings and zero durations or sizes are left
     * out, so they cannot overwrite stored values, and downloadStatus is never included, which
     * keeps download progress. The `as` casts throw when part, chapter, duration or size is null.
     */
    fun buildUpdate(contentId: String?, chapter: Chapter): ContentValues {
        val builder: DatabaseHelper.ChapterBuilder = DatabaseHelper.ChapterBuilder()

        contentId?.let { builder.contentId(contentId) }
        builder.partNumber(chapter.part as Int)
        builder.chapterNumber(chapter.chapter as Int)

        if (chapter.url != null && chapter.url != "") {
            builder.url(chapter.url)
        }
        if (chapter.duration as Long != 0L) {
            builder.duration(chapter.duration as Long)
        }
        if (chapter.size as Long != 0L) {
            builder.size(chapter.size as Long)
        }
        if (chapter.key != null && chapter.key != "") {
            builder.key(chapter.key)
        }
        if (chapter.playlistToken != null && chapter.playlistToken != "") {
            builder.playlistToken(chapter.playlistToken)
        }

        return builder.build()
    }

    /**
     * Unlike buildUpdate, this writes duration, size and downloadStatus unconditionally, including
     * zeros. Only null strings are skipped, so empty strings are stored as they are.
     */
    fun buildInsert(contentId: String?, chapter: Chapter): ContentValues {
        val builder: DatabaseHelper.ChapterBuilder = DatabaseHelper.ChapterBuilder()

        contentId?.let { builder.contentId(contentId) }
        builder.partNumber(chapter.part as Int)
        builder.chapterNumber(chapter.chapter as Int)
        if (chapter.url != null) {
            builder.url(chapter.url)
        }
        builder.duration(chapter.duration as Long)
        builder.size(chapter.size as Long)
        if (chapter.key != null) {
            builder.key(chapter.key)
        }
        if (chapter.playlistToken != null) {
            builder.playlistToken(chapter.playlistToken)
        }
        builder.downloadStatus(chapter.downloadStatus)

        return builder.build()
    }

    /**
     * The affected-row count from the three-argument overload is dropped here.
     */
    fun update(contentId: String, chapter: Chapter) {
        val values: ContentValues = buildUpdate(contentId, chapter)

        update(contentId, chapter, values)
    }

    /**
     * Returns the number of rows changed, which is 0 when no chapter matches the contentId, part
     * and chapter.
     */
    fun update(contentId: String, chapter: Chapter, values: ContentValues): Int {
        return db.update("chapters",
                values,
                "contentId = ? AND partNumber = ? AND chapterNumber = ?",
                contentId,
                chapter.part.toString(),
                chapter.chapter.toString())
    }

    /**
     * Applies the same values to each listed chapter inside one transaction. If any update throws,
     * close runs without markSuccessful and all of the updates roll back.
     */
    fun update(content: Content, chapters: List<Chapter>, values: ContentValues) {
        val transaction: BriteDatabase.Transaction = db.newTransaction()
        try {
            chapters.forEach { chapter: Chapter ->
                db.update("chapters",
                        values,
                        "contentId = ? AND partNumber = ? AND chapterNumber = ?",
                        content.id,
                        chapter.part.toString(),
                        chapter.chapter.toString())
            }
            transaction.markSuccessful()
        } finally {
            transaction.close()
        }
    }
    // endregion

    // region Insert
    fun put(content: Content): Long {
        // insert returns -1 on failure. Chapters are written only when the content row succeeded
        // and the chapter list is non-empty.
        val values: ContentValues = buildUpdate(content)
        val status: Long = db.insert("content", values, SQLiteDatabase.CONFLICT_REPLACE)
        if (status != -1L && !content.chapters.isEmpty()) {
            put(content.id, content.chapters)
        }
        return status
    }

    @Throws(SQLiteConstraintException::class)
    fun put(contentId: String, chapter: Chapter): Long {
        val values: ContentValues = buildInsert(contentId, chapter)
        // With CONFLICT_IGNORE, a chapter row that already exists makes insert return -1. The
        // method then falls back to an update built by buildUpdate, which keeps the stored
        // downloadStatus. The method still returns -1 in that case, even though the row was
        // updated.
        val status: Long = db.insert("chapters", values, SQLiteDatabase.CONFLICT_IGNORE)
        if (status == -1L) {
            update(contentId, chapter)
        }
        return status
    }

    @Throws(SQLiteConstraintException::class)
    fun put(contentId: String, chapters: List<Chapter>) {
        // All chapter writes share one transaction. If any put throws, end runs without
        // markSuccessful and every chapter written in this call rolls back.
        val transaction: BriteDatabase.Transaction = db.newTransaction()
        try {
            chapters.forEach { chapter: Chapter ->
                put(contentId, chapter)
            }
            transaction.markSuccessful()
        } finally {
            transaction.end()
        }
    }
    // endregion

    // region Delete
    fun resetDownloadStatus(content: Content) {
        val values = ContentValues()
        // Resets every chapter of this content whose status is anything other than DOWNLOADED, so
        // finished chapters keep their status.
        values.put("downloadStatus", NOT_DOWNLOADED.name)
        db.update("chapters", values, "contentId = ? AND downloadStatus != ?",
                content.id, DOWNLOADED.name)
    }

    fun resetDownloadStatus(contentId: String, part: Int, chapter: Int) {
        val values = ContentValues()
        values.put("downloadStatus", NOT_DOWNLOADED.name)
        // Resets this one chapter unconditionally, even if it is DOWNLOADED.
        db.update("chapters", values, "contentId = ? AND partNumber = ? AND chapterNumber = ?",
                contentId, part.toString(), chapter.toString())
    }

    fun resetAllDownloadStatus() {
        val values = ContentValues()
        values.put("downloadStatus", NOT_DOWNLOADED.name)
        // Same rule as the per-content reset, but applied to chapters of every content.
        db.update("chapters", values, "downloadStatus != ?", DOWNLOADED.name)
    }

    fun delete(content: Content): Int {
        // Removes the audio root first, then the chapters, then the content row. Only the count of
        // deleted content rows is returned.
        deleteAudioRoot(content.id)

        db.delete("chapters", "contentId = ?", content.id)
        return db.delete("content", "contentId = ?", content.id)
    }

    fun delete(contentId: String, part: Int, chapter: Int): Int {
        return db.delete("chapters",
                "contentId = ? AND partNumber = ? AND chapterNumber = ?",
                contentId, part.toString(), chapter.toString())
    }
    // endregion

    // region Status
    fun status(contentId: String): Observable<DownloadStatus> {
        // Reads the distinct statuses of the content's chapters. NOT_DOWNLOADED is emitted when
        // the content has no chapter rows.
        return db.createQuery("chapters", "SELECT DISTINCT downloadStatus FROM chapters WHERE contentId = ?", contentId)
                .mapToOneOrDefault(ContentDownloadStatusMapper(), NOT_DOWNLOADED)
    }

    fun status(content: Content, chapter: Chapter): Observable<DownloadStatus> {
        return db.createQuery("chapters",
                "SELECT downloadStatus FROM chapters WHERE contentId = ? AND partNumber = ? AND chapterNumber = ?",
                content.id, chapter.part.toString(), chapter.chapter.toString())
                .mapToOneOrDefault(ChapterDownloadStatusMapper(), NOT_DOWNLOADED)
    }
    // endregion

    // region Miscellaneous
    fun chapterByLocation(location: String): Observable<Chapter> {
        // The location is used as the LIKE pattern with no wildcards added, so it matches a whole
        // path, and any % or _ in it acts as a wildcard. The result is null when no row matches.
        return db.createQuery("chapters", "SELECT * FROM chapters WHERE path LIKE ?", location)
                .mapToOneOrDefault(DatabaseHelper.CHAPTER_MAPPER, null)
    }

    fun v3Chapters(): Observable<List<Chapter>> {
        // Selects chapters marked DOWNLOADED whose path starts with "http".
        return db.createQuery("chapters", "SELECT * FROM chapters WHERE downloadStatus = 'DOWNLOADED' AND path LIKE 'http%'")
                .mapToList(DatabaseHelper.CHAPTER_MAPPER)
    }

    fun getDownloadedPercentage(contentId: String): Observable<Float> {
        // zipWith pairs the nth emission of downloaded duration with the nth emission of total
        // duration. For example, 1800 downloaded out of 3600 total gives 50.0. A total of 0 gives
        // 0.0 instead of dividing.
        return downloadedDuration(contentId).
                zipWith(duration(contentId)) { localDuration, totalDuration ->
                    if (totalDuration != 0L) {
                        (localDuration.toFloat() / totalDuration) * 100
                    } else {
                        0.0F
                    }
                }
    }

    fun getPercentageOfTotalSize(contentId: String, part: Int?, chapter: Int?): Observable<Float> {
        // Returns a fraction, not a percentage, and compares durations even though the name says
        // size. A chapter of 600 in content of 3600 gives about 0.1667. There is no zero guard, so
        // with float division a total of 0 gives Infinity, or NaN when the chapter value is also
        // 0.
        return duration(contentId).zipWith(duration(contentId, part, chapter)) { totalSize, contentOfSizeLong ->
            contentOfSizeLong.toFloat() / totalSize
        }
    }

    /**
     * Selects the duration of the content for the specified [contentId].
     */
    fun duration(contentId: String): Observable<Long> {
        val table = "chapters"
        val sql = "SELECT duration FROM $table WHERE contentId = ?"

        // LongCountMapper turns the result into a Long, and 0 is emitted when no chapter rows
        // match.
        return db.createQuery(table, sql, contentId)
                .mapToOneOrDefault(LongCountMapper(), 0L)
    }

    fun duration(contentId: String, part: Int?, chapter: Int?): Observable<Long> {
        val table = "chapters"
        val sql = "SELECT duration FROM $table WHERE contentId = ? AND partNumber = ? AND chapterNumber = ?"

        // A null part or chapter becomes the string "null", which matches no row, so the result
        // falls back to 0.
        return db.createQuery(table, sql, contentId, part.toString(), chapter.toString())
                .mapToOneOrDefault(LongCountMapper(), 0L)
    }

    fun downloadedDuration(contentId: String): Observable<Long> {
        val table = "chapters"
        val sql = "SELECT duration FROM $table WHERE contentId = ? AND downloadStatus = ?"

        // Counts only chapters stored as DOWNLOADED and falls back to 0 when there are none.
        return db.createQuery(table, sql, contentId, DownloadStatus.DOWNLOADED.toString())
                .mapToOneOrDefault(LongCountMapper(), 0L)
    }

    fun size(contentId: String): Observable<Long> {
        return db.createQuery("content", "SELECT * FROM content WHERE contentId = ?", contentId)
                .mapToOneOrDefault(DatabaseHelper.CONTENT_MAPPER, Content(contentId, size = 0L))
                .map {
                    // With a stored size of 50000, 50000 / 20480 is 2 in integer division, so the
                    // result is 32 + 50000 = 50032. A missing row falls back to a Content with
                    // size 0, and any size of 0 or less gives 0.
                    var size = 0L
                    if (it.size > 0) {
                        // Adds 16 for every full 20480 of the content size.
                        size = it.size / 20480 * 16 + it.size
                    }
                    size
                }
    }
    fun size(contentId: String, part: Int?, chapter: Int?): Observable<Long> {
        val table = "chapters"
        val sql = "SELECT size FROM $table WHERE contentId = ? AND partNumber = ? AND chapterNumber = ?"

        // The `!!` operators throw NullPointerException when part or chapter is null, unlike
        // duration, which queries with "null".
        return db.createQuery(table, sql, contentId, part!!.toString(), chapter!!.toString())
                .mapToOneOrDefault(LongCountMapper(), 0L)
    }

    fun updateChapters(content: Content, values: ContentValues): Int {
        // Updates all chapters of the content with CONFLICT_FAIL and returns the number of rows
        // changed.
        return db.update("chapters", values, SQLiteDatabase.CONFLICT_FAIL, "contentId = ?", content.id)
    }

    fun updateAllChapters(values: ContentValues) {
        // A null where clause applies the values to every chapter row of every content.
        db.update("chapters", values, null)
    }

    fun clear() {
        // "_id NOT NULL" matches every row that has an _id. The `audio` table is left untouched.
        db.delete("chapters", "_id NOT NULL")
        db.delete("content", "_id NOT NULL")
    }
    // endregion
}
