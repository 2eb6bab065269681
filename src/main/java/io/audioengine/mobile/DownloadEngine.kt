/*
 * Turns caller commands into DownloadRequest actions on a request bus, and answers status,
 * progress and storage queries through the persistence engine, the request manager and the storage
 * manager. The init block subscribes the request manager to the bus on the io scheduler. After
 * that, download, pause, cancel and delete each stamp an action on the request object and send it.
 * Event streams come from the request manager, while roots, moves and deletion of files go through
 * the storage manager.
 */
package io.audioengine.mobile

import android.content.Context
import android.os.Environment
import java.io.File
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rx.Observable
import rx.functions.Action1
import rx.schedulers.Schedulers
import timber.log.Timber

@Singleton
class DownloadEngine @Inject
constructor(private val context: Context, private val persistenceEngine: PersistenceEngine, private val downloadManager: DownloadRequestManager, private var requestBus: DownloadRequestBus, internal val storageManager: StorageManager) {

    // The getter builds a new action on each access, and that action ignores the throwable it is
    // given.
    private val onErrorAction: Action1<Throwable>
        get() = Action1 { }

    private val onNextAction: Action1<DownloadRequest>
        get() = Action1 {
            Timber.d("Stored download request %s", it)
        }

    init {
        requestBus.toObserverable().subscribeOn(Schedulers.io()).filter { downloadRequest ->
            Timber.d("Already have request? ${downloadManager.haveRequest(downloadRequest)}")
            // Non-START actions such as PAUSE always pass. A START passes only while the manager
            // does not hold the request, so calling download twice on the same request sends one
            // START to the manager.
            downloadRequest.action != DownloadRequest.Action.START || !downloadManager.haveRequest(downloadRequest)
        }.doOnError(onErrorAction).doOnNext(onNextAction).subscribe(downloadManager)
    }

    fun download(request: DownloadRequest): Observable<DownloadEvent> {
        Timber.i("Received ${request.type} download request for ${request.contentId}, ${request.part}, ${request.chapter}")
        // While the storage manager reports a move for this content, nothing is sent on the bus.
        // The caller still gets the content's event stream, prefixed with an event coded 41000
        // whose chapter uses 0 for a null part or chapter.
        if (!storageManager.isMoving(request.contentId)) {
            // The action is written onto the caller's own request object before it is sent.
            request.action = DownloadRequest.Action.START
            Timber.i("Sending request...")
            requestBus.send(request)
            return events(request.contentId)
        } else {
            return events(request.contentId).startWith(DownloadEvent(
                    request.id,
                    true,
                    41000,
                    "Cannot download while move is in progress",
                    null,
                    Content(request.contentId),
                    Chapter(request.contentId, request.part ?: 0, request.chapter ?: 0)
            ));
        }
    }

    fun exists(downloadRequest: DownloadRequest): Boolean {
        return downloadManager.exists(downloadRequest)
    }

    fun downloadRequests(): List<DownloadRequest> {
        return downloadManager.downloadRequests()
    }

    fun downloadRequest(downloadId: String): DownloadRequest? {
        return downloadManager.downloadRequest(downloadId)
    }

    fun pause(request: DownloadRequest) {
        request.action = DownloadRequest.Action.PAUSE
        requestBus.send(request)
    }

    fun pauseAll() {
        Timber.i("Received pause all request.")
        // Sends one PAUSE per request in the manager's current list.
        for (request in downloadManager.downloadRequests()) {
            pause(request)
        }
    }

    fun cancel(request: DownloadRequest) {
        request.action = DownloadRequest.Action.CANCEL
        requestBus.send(request)
    }

    fun cancelAll() {
        Timber.i("Received cancel all request.")
        for (request in downloadManager.downloadRequests()) {
            cancel(request)
        }
    }

    fun delete(request: DownloadRequest) {
        request.action = DownloadRequest.Action.DELETE
        requestBus.send(request)
    }

    fun deleteAll() {
        // Cancels go out first. Then the PLAYBACK_ERRORS preferences, the manager's records and
        // the stored content are cleared in that order. Finally an event coded 40006 with a fresh
        // random id is emitted through the manager.
        cancelAll()
        Timber.i("Received delete all request.")
        val prefs = context.getSharedPreferences("PLAYBACK_ERRORS", Context.MODE_PRIVATE)
        prefs.edit().clear().apply()
        downloadManager.deleteAll()
        storageManager.deleteAllContent()
        downloadManager.send(DownloadEvent(UUID.randomUUID().toString(), code = 40006))
    }

    fun getDownloadRoot(contentId: String): String {
        Timber.d("Getting root for %s", contentId)
        return storageManager.getCurrentRootPath(contentId)
    }

    fun setDownloadRoot(root: String) {
        storageManager.setAudioDir(root)
    }

    fun getDownloadRoot(): String {
        return storageManager.getAudioDir()
    }

    fun move(contentId: String, directory: String) {
        // Blocks the calling thread until the status stream emits its first value. A DOWNLOADING
        // status skips the move without any signal.
        if (getStatus(contentId).toBlocking().first() != DownloadStatus.DOWNLOADING) {
            Timber.d("Request to move %s to %s", contentId, directory)
            // The move runs on the IO dispatcher without being awaited, so this method returns
            // before the files are moved.
            GlobalScope.launch {
                withContext(Dispatchers.IO) {
                    storageManager.moveContent(contentId, directory)
                }
            }
        }
    }

    // Lets callers write engine[status] to get the ids of content in that status.
    operator fun get(status: DownloadStatus): Observable<List<String>> {
        return persistenceEngine.getContent(status)
    }

    fun getStatus(contentId: String): Observable<DownloadStatus> {
        return persistenceEngine.status(contentId)
    }

    fun getStatus(contentId: String, part: Int, chapter: Int): Observable<DownloadStatus> {
        return downloadManager.status(Content(contentId), Chapter(part = part, chapter = chapter))
    }

    fun getProgress(contentId: String): Observable<Int> {
        // Emits the stored percentage once as an Int (37.8 becomes 37). Then it follows
        // contentPercentage from events coded 42000. Because of concatWith, the live events are
        // subscribed only after take(1) completes.
        return downloadManager.downloaded(contentId).map { percentage -> percentage.toInt() }.take(1).concatWith(downloadManager.events(contentId).filter { downloadEvent -> downloadEvent.code == 42000 }.map { event -> event.contentPercentage })
    }

    fun getProgress(contentId: String, partNumber: Int, chapterNumber: Int): Observable<Int> {
        // Matches 42000 events on content id, part and chapter together. There is no initial
        // value, so nothing is emitted until the next matching progress event.
        return downloadManager.events(contentId).filter { downloadEvent -> downloadEvent.code == 42000 && downloadEvent.content != null && downloadEvent.content!!.id == contentId && downloadEvent.chapter != null && downloadEvent.chapter!!.part == partNumber && downloadEvent.chapter!!.chapter == chapterNumber }.map { downloadEvent -> downloadEvent.chapterPercentage }
    }

    fun events(id: String): Observable<DownloadEvent> {
        return downloadManager.events(id)
    }

    fun allEvents(): Observable<DownloadEvent> {
        return downloadManager.events()
    }

    fun migrateExternalStorage(): Boolean {
        val packageName = context.packageName
        val oldPath: File
        // When the music directory is on a mounted card, the old location is the package's
        // files/audio folder under external storage; otherwise it is audio under the internal
        // files directory.
        if (storageManager.sdCardMounted(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC))) {
            val rootPath = Environment.getExternalStorageDirectory()
            oldPath = File(rootPath.absolutePath + File.separator + "Android" + File.separator + "data" + File.separator + packageName + File.separator + "files" + File.separator + "audio")
        } else {
            oldPath = File(context.filesDir.absolutePath + "/audio")
        }
        val newPath = File(storageManager.getAudioDir())
        val files = oldPath.list()
        if (files != null) {
            for (filename in files) {
                // Stops at the first failed rename and returns false, leaving the entries renamed
                // before it in the new directory.
                if (!File(oldPath, filename).renameTo(File(newPath, filename))) return false
            }
        }
        // Also reached when the old directory cannot be listed or has no entries.
        return true
    }

    fun getChapters(id: String): Observable<List<Chapter>> {
        return persistenceEngine.getChapters(id)
    }

    internal fun resetAllDownloadStatus() {
        persistenceEngine.resetAllDownloadStatus()
    }
}
