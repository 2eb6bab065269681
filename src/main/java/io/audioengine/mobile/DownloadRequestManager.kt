package io.audioengine.mobile

import java.io.IOException
import java.util.ArrayList
import javax.inject.Inject
import javax.inject.Singleton
import rx.Observable
import rx.Observer
import timber.log.Timber

@Singleton
class DownloadRequestManager @Inject constructor(
    private val persistenceEngine: PersistenceEngine,
    private val audioEngineService: AudioEngineService,
    private val storageManager: StorageManager,
    private val downloadEventBus: DownloadEventBus,
    private val downloadQueue: DownloadQueue) : Observer<DownloadRequest> {


    override fun onCompleted() {

    }

    /**
     * Reports the stream failure as a download event with code 41000; under the Rx contract no
     * further requests arrive after onError.
     */
    override fun onError(e: Throwable) {
        e.printStackTrace()
        send(DownloadEvent.builder()
                .code(41000)
                .message(e.message).build())
    }

    /**
     * Actions other than these four are ignored.
     */
    override fun onNext(request: DownloadRequest) {
        if(request.action == DownloadRequest.Action.START) {
            download(request)
        } else if(request.action == DownloadRequest.Action.PAUSE) {
            pause(request)
        } else if(request.action == DownloadRequest.Action.CANCEL) {
            cancel(request)
        } else if(request.action == DownloadRequest.Action.DELETE) {
            delete(request)
        }
    }

    // == Private =========================================================================
    internal fun haveRequest(requestToCheck: DownloadRequest): Boolean {
        Timber.d("Checking if " + requestToCheck + " already exists...")
        for(request in downloadRequests()) {
            if(request == requestToCheck) {
                if(getDownload(requestToCheck)?.isRunning ?: false) {
                    Timber.i("Already have " + requestToCheck + " and it is running")
                    return true
                }
            }
        }
        return false
    }

    /**
     * Orders persisted chapters starting from the requested one. With chapters 1..5 and chapter 3
     * requested: SINGLE gives [3], TO_END gives [3,4,5], TO_END_WRAP gives [3,4,5,1,2]. If the
     * requested chapter is not found, TO_END gives [] and TO_END_WRAP gives all chapters in stored
     * order.
     */
    private fun getChapters(request: DownloadRequest): List<Chapter> {
        val chapters = ArrayList<Chapter>()
        var addMode = false
        var insertIndex = 0
        // Blocks the calling thread until the first chapter list is emitted.
        val databaseChapters: List<Chapter> = persistenceEngine.getChapters(request.contentId()).toBlocking().first()
        for(chapter in databaseChapters) {
            if(!(request.part() != null && chapter.part() == request.part()?.toInt()
                            && request.chapter() != null && chapter.chapter() == request.chapter()?.toInt())
                    && !(request.type() == DownloadRequest.Type.TO_END && addMode)
                    && !(request.type() == DownloadRequest.Type.TO_END_WRAP)) {
                continue
            }

            // Earlier chapters collected under TO_END_WRAP are already in the list, so the
            // requested chapter goes to the front and later ones are inserted after it, ahead of
            // the wrapped ones.
            if(chapter.part() == request.part()?.toInt() && chapter.chapter() == request.chapter()?.toInt()) {
                addMode = true
                chapters.add(0, chapter)
                // Only the requested chapter is needed
                if(request.type() == DownloadRequest.Type.SINGLE) {
                    break
                }
                insertIndex = 1
                continue
            }

            chapters.add(insertIndex, chapter)
            insertIndex++
        }
        return chapters
    }

    fun remove(downloadRequest: DownloadRequest?) {
        Timber.d("Removing $downloadRequest from request queue")
        downloadQueue.remove(downloadRequest)
    }

    // == Public ===============================================================================
    /**
     * Fetch all requests.
     * Requests are valid while downloads are running.
     *
     * @return all download requests.
     */
    fun downloadRequests(): List<DownloadRequest> {
        // Copies the keys so callers iterate a snapshot that later queue changes don't affect.
        return ArrayList<DownloadRequest>(downloadQueue.keys)
    }

    /**
     * Find a download request by its id.
     *
     * @param downloadId unique Id of the download to look for.
     *
     * @return download request matching the given downloadId or null if nothing was found.
     */
    fun downloadRequest(downloadId: String?): DownloadRequest? {
        // Returns the first match; a null downloadId matches a request whose id is null.
        downloadRequests().forEach {
            if(it.id() == downloadId) {
                return it
            }
        }

        return null
    }

    /**
     * Get the content download status
     *
     * @param contentId The ID of the content to fetch download status for
     *
     * @return the download status of the queried content.
     */
    fun status(contentId: String): Observable<DownloadStatus> = persistenceEngine.status(contentId)


    /**
     * Get the chapter download status
     *
     * @param content A Content instance which to query the status for.
     * @param chapter A specific Chapter instance which to query the status for.
     *
     * @return the download status of the queried chapter.
     */
    fun status(content: Content, chapter: Chapter): Observable<DownloadStatus> = persistenceEngine.status(content, chapter)

    /**
     * Get total content size in bytes for the specified content.
     *
     * This returns the total audio file size, NOT what's currently
     * available for local playback.
     * @see DownloadRequestManager#downloaded for the latter.
     *
     * @param contentId ID of the content to get the size for.
     * @return size in bytes.
     */
    fun size(contentId: String): Observable<Long> = persistenceEngine.size(contentId)

    /**
     * Get the downloaded percentage for a specific contentId.
     *
     * @return downloaded percentage for a complete media item.
     */
    fun downloaded(contentId: String): Observable<Float> = persistenceEngine.getDownloadedPercentage(contentId)


    /**
     * Clear all persisted download data.
     *
     */
    fun deleteAll() {
        persistenceEngine.clear()
    }

    /**
     * Check if a [DownloadRequest] is active.
     *
     * @param downloadRequest
     * @return true if the request is currently queued.
     */
    fun exists(downloadRequest: DownloadRequest): Boolean {
        return !downloadRequests().filter { it == downloadRequest }.isEmpty()
    }

    // == Download Methods =======================================================================
    /**
     * Start a download based on [Content].
     *
     *
     * @param downloadRequest that will contain all details about the download request.
     */
    private fun download(downloadRequest: DownloadRequest): Observable<DownloadEvent> {
        // A repeated request never creates a second Download.
        if(!downloadQueue.contains(downloadRequest)) {
            Timber.d("Preparing download...")

            val download =  Download(audioEngineService,
                    persistenceEngine,
                    this,
                    storageManager,
                    downloadRequest)

            // Queued before start, so the request can already be looked up if Download reports
            // back through this manager while starting.
            downloadQueue.put(downloadRequest, download)

            Timber.i("Queuing download...")

            // Start
            return download.start()
        } else {
            Timber.w("Already have similar download request. Sending download error event.")

            // The 41004 event is emitted first, then this request's live events. It is not passed
            // to send(), so the bus never sees it and downloadFailed is not triggered. A missing
            // part or chapter becomes 0.
            return events(downloadRequest.id).startWith(DownloadEvent(
                    downloadRequest.id,
                    true,
                    41004, "Download request already exists for this content.",
                    content = Content(downloadRequest.contentId),
                    chapter = Chapter(downloadRequest.contentId,
                            downloadRequest.part?.toInt() ?: 0,
                            downloadRequest.chapter?.toInt() ?: 0)))
        }
    }

    fun getDownload(downloadRequest: DownloadRequest): Download? {
        return downloadQueue[downloadRequest]
    }

    /**
     * True only when a running download covers the chapter.
     */
    fun downloading(chapter: Chapter): Boolean {
        val downloads = downloadQueue.elements()
        while(downloads.hasMoreElements()) {
            val download = downloads.nextElement()

            if(download.contains(chapter) && download.isRunning) {
                return true
            }
        }
        return false
    }

    /**
     * Check if there's a particular download request queued.
     *
     */
    fun downloading(downloadRequest: DownloadRequest): Boolean {
        // Matches by key equality, whether or not the download is running.
        val downloadRequests = downloadQueue.keys()
        while(downloadRequests.hasMoreElements()) {
            val request = downloadRequests.nextElement()

            if(request == downloadRequest) {
                return true
            }
        }
        return false
    }

    fun pause(request: DownloadRequest) {
        // A queued download pauses itself. Otherwise only persisted DOWNLOADING or QUEUED chapters
        // in the request's range become PAUSED.
        if(downloading(request)) {
            getDownload(request)!!.pause()
        } else {
            for(chapter in getChapters(request)) {
                if(chapter.downloadStatus() == DownloadStatus.DOWNLOADING || chapter.downloadStatus() == DownloadStatus.QUEUED) {
                    Timber.d("Updating %s status to PAUSED.", chapter)
                    updateStatus(request.contentId, chapter, DownloadStatus.PAUSED)
                }
            }
        }
    }

    fun cancel(request: DownloadRequest) {
        // Throws if the request has no content id.
        val content: Content = Content.Builder().id(request.contentId()!!).build()

        if(downloading(request)) {
            getDownload(request)!!.cancel()
        } else {
            persistenceEngine.delete(content)
        }

        // Files and persisted data are removed whether or not a download was queued.
        storageManager.delete(content)
        persistenceEngine.delete(content)
    }

    fun delete(request: DownloadRequest) {
        val content: Content = Content.Builder().id(request.contentId()).build()
        // Part and chapter must be non-null for every type, TO_END_WRAP included.
        val deleteChapter: Chapter = Chapter.Builder().contentId(request.contentId)
                .part(request.part!!)
                .chapter(request.chapter!!)
                .build()

        val downloadEvent: DownloadEvent.Builder = DownloadEvent.builder()
                .id(request.id())
                .content(content)
                .chapter(deleteChapter)

        // stop download
        if(downloading(request)) {
            getDownload(request)?.cancel()
        }

        // Exactly one event is built and sent at the end. A type not handled below leaves the
        // builder without a code.
        if(request.type == DownloadRequest.Type.SINGLE) {
            // delete chapter files
            try {
                // An IOException skips the status reset, so the chapter keeps its persisted
                // status.
                storageManager.delete(deleteChapter)

                persistenceEngine.resetDownloadStatus(
                        request.contentId,
                        request.part!!,
                        request.chapter!!)

                downloadEvent
                        .code(40005)
                        .message("Delete complete.")
            } catch (e: IOException) {
                Timber.e(e, "Error deleting chapter: %s", e.message)

                downloadEvent
                        .isError(true)
                        .code(41000)
                        .message(e.message)
            }
        } else if(request.type == DownloadRequest.Type.TO_END_WRAP) {
            // delete entire [Content]
            storageManager.delete(content)
            persistenceEngine.delete(content)
            downloadEvent.code(40005).message("Delete complete.")
        } else if(request.type == DownloadRequest.Type.TO_END) {
            // Blocks until the first chapter list is emitted.
            val chapters = persistenceEngine.getChapters(request.contentId).toBlocking().first() as List<Chapter>

            var deleted = false
            var failed = false
            for(chapter in chapters) {
                // Delete from the requested chapter to the end
                if(!deleted && !(request.part == chapter.part() && request.chapter == chapter.chapter())) {
                    continue
                }
                try {
                    storageManager.delete(chapter)

                    persistenceEngine.resetDownloadStatus(
                            request.contentId,
                            chapter.part(),
                            chapter.chapter())

                    deleted = true
                } catch(e: IOException) {
                    Timber.e(e, "Error deleting chapter: %s", e.message)

                    downloadEvent.isError(true)
                            .code(41000)
                            .message(e.message)

                    failed = true
                    // Stops at the first failure; chapters after it keep their files and status.
                    break
                }
            }

            if(deleted && !failed) {
                downloadEvent.code(40005).message("Delete complete.")
            } else {
                // Reached when nothing was deleted or an IOException ended the loop; in the latter
                // case its 41000 error is kept.
                if(!failed) {
                    // No error yet
                    downloadEvent.isError(true)
                            .code(31011)
                            .message("Supplied chapter not found.")
                }
            }
        }

        // Error events also go through downloadFailed inside send().
        send(downloadEvent.build())
    }

    /**
     * Convenience method to update the download status of all chapters of a content.
     *
     * @param content whose chapters get updated.
     * @param status to set.
     * @return updated row count.
     */
    fun updateStatus(content: Content, status: DownloadStatus): Int {
        // The row carries only the status, so only that column changes, for every chapter of the
        // content.
        val row = DatabaseHelper.ChapterBuilder().downloadStatus(status).build()
        return persistenceEngine.updateChapters(content, row)
    }

    /**
     * Convenience method to update the download status of a chapter.
     *
     * @param contentId of the content the chapter belongs to.
     * @param chapter to update.
     * @param status to set.
     * @return updated row count.
     */
    fun updateStatus(contentId: String?, chapter: Chapter?, status: DownloadStatus): Int {
        val row = DatabaseHelper.ChapterBuilder().downloadStatus(status).build()
        // Throws if either argument is null.
        return persistenceEngine.update(contentId!!, chapter!!, row)
    }

    /**
     * Convenience method to send a download event.
     *
     * @param downloadEvent to send.
     */
    fun send(downloadEvent: DownloadEvent) {
        // Notify all subscribers
        downloadEventBus.send(downloadEvent)

        // Check if this is an ERROR event
        if(downloadEvent.isError) {
            // Subscribers see the error before downloadFailed's follow-up 40004 event. That event
            // is not an error, so this does not recurse.
            downloadFailed(downloadEvent)
        }
    }

    /**
     * Fetch [Observable<DownloadEvent>] to subscribe to download events.
     *
     * @return observable for all download events.
     */
    fun events(): Observable<DownloadEvent> {
        return downloadEventBus.toObserverable()
    }

    /**
     * Fetch [Observable<DownloadEvent>] to subscribe to download events for this specific download request.
     *
     * @return observable for the specific download request.
     */
    fun events(id: String?): Observable<DownloadEvent> {
        // A null id passes every event. Otherwise an event passes if its first component equals id
        // or its sixth component's id() does.
        return downloadEventBus.toObserverable().filter{
            id == null || (it.component1() != null && it.component1() == id)
                    || it.component6() != null && it.component6()?.id() == id
        }
    }

    // == Delegate Callbacks =====================================================================
    fun downloadStarted(downloadRequest: DownloadRequest, chapter: Chapter) {
        updateStatus(downloadRequest.contentId, chapter, DownloadStatus.DOWNLOADING)
        // Records the content's audio directory as its current root, so playback can find files
        // while downloading.
        persistenceEngine.setCurrentAudioRoot(downloadRequest.contentId,
                storageManager.getAudioDir(downloadRequest.contentId).absolutePath)

        send(DownloadEvent(
                downloadRequest.id,
                false,
                40000,
                content = Content(downloadRequest.contentId),
                chapter = chapter,
                message = "Download started."))
    }

    /**
     * @param downloadRequest
     * @param chapter
     */
    fun downloadPaused(downloadRequest: DownloadRequest, chapter: Chapter?) {
        // Removed first, so the request no longer counts as queued while its chapters are being
        // updated.
        remove(downloadRequest)

        if(chapter != null) {
            // A specific chapter is paused
            updateStatus(downloadRequest.contentId, chapter, DownloadStatus.PAUSED)

            // Delete the file(s) from the storage
            try {
                // Deletion errors are only printed; pausing continues.
                storageManager.delete(Chapter(downloadRequest.contentId, chapter.part(), chapter.chapter()))
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        // Set remaining chapters to paused state and delete from storage
        for(c in getChapters(downloadRequest)) {
            // Chapters still DOWNLOADING or QUEUED in the request's range are paused and their
            // files removed.
            if(c.downloadStatus == DownloadStatus.DOWNLOADING || c.downloadStatus == DownloadStatus.QUEUED) {
                updateStatus(downloadRequest.contentId, c, DownloadStatus.PAUSED)

                // Delete the file(s) from the storage
                try {
                    storageManager.delete(Chapter(downloadRequest.contentId, c.part(), c.chapter()))
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        // The chapter may be null when no specific chapter was paused.
        send(DownloadEvent(
                downloadRequest.id,
                false,
                40003,
                content = Content(downloadRequest.contentId),
                chapter = chapter,
                message = "Download paused."))
    }

    /**
     * Called once download has failed for whatever reason.
     *
     * @param downloadEvent that describes the encountered error.
     */
    fun downloadFailed(downloadEvent: DownloadEvent) {
        // The request may no longer be queued, in which case null is passed on.
        val request = downloadRequest(downloadEvent.id)

        remove(request)

        // Throws if the failing event carries no content.
        val content: Content = downloadEvent.content!!
        updateStatus(content.id(), downloadEvent.chapter, DownloadStatus.NOT_DOWNLOADED)

        send(DownloadEvent(
                downloadEvent.id,
                false,
                40004,
                content = downloadEvent.content,
                chapter = downloadEvent.chapter,
                message = "Download cancelled because of previous error."))
    }

    /**
     * Called once download has been canceled for whatever reason.
     *
     * @param downloadRequest that was dequeued.
     */
    fun downloadCancelled(downloadRequest: DownloadRequest, content: Content) {
        remove(downloadRequest)

        val part = downloadRequest.part
        val chapter = downloadRequest.chapter
        // A missing part or chapter becomes 0.
        val downloadChapter = Chapter(downloadRequest.contentId,
                part?.toInt() ?: 0,
                chapter?.toInt() ?: 0)
        val event = DownloadEvent(
                downloadRequest.id,
                false,
                40004,
                content = content,
                chapter = downloadChapter,
                message = "Download cancelled.")
        send(event)
    }

    /**
     * Handle download complete events.
     *
     * @param download associated with the downloaded [Chapter].
     * @param content the chapter belongs to.
     * @param chapter that was just completed.
     */
    fun downloadComplete(download: Download, content: Content, chapter: Chapter) {
        // Send individual chapter complete event
        val event = DownloadEvent(
                download.request().id,
                false,
                40002,
                content = content,
                chapter = chapter,
                message = "Chapter download complete.")

        // Set before any event is sent, so subscribers reacting to 40002 see the updated audio
        // root.
        persistenceEngine.setCurrentAudioRoot(content.id,
                storageManager.getAudioDir(content.id).absolutePath)

        // Send it
        send(event)

        // Send download complete event if needed
        val status = persistenceEngine.status(content.id).toBlocking().first()
        if(status == DownloadStatus.DOWNLOADED) {
            send(DownloadEvent(
                    download.request().id,
                    false,
                    40001,
                    content = content,
                    chapter = chapter,
                    message = "Content download complete."))

            // Remove this download request from the queue
            remove(download.request())
        }

        // A SINGLE request is finished once its own chapter completes, even if the content is not
        // fully downloaded.
        if(download.request().type == DownloadRequest.Type.SINGLE) {
            val part = download.request().part
            val chapterPart = chapter.part

            if(part != null && part == chapterPart) {
                val chapterNumber = download.request().chapter
                val chapterOrdinal = chapter.chapter

                if(chapterNumber != null && chapterNumber == chapterOrdinal) {
                    // Remove this download request from the queue
                    remove(download.request())
                }
            }
        }
    }
}
