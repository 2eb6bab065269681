/*
 * Works out where a content item's database, audio and chapter files live on the device, and
 * copies those files to a new directory while reporting progress. It also deletes them and repairs
 * chapter locations. Paths come from a preferences value, from the per-content root stored by the
 * persistence engine, or from a default under external or internal files storage. A move first
 * records the new root and adds the content id to the shared moving list. It then copies each
 * chapter on the IO dispatcher and makes the new root current only after the loop; a copy failure
 * sends the files back through revertMove. Deletes of a content item or chapter are refused with
 * an error event while that id is in the moving list.
 */
package io.audioengine.mobile

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Environment
import android.preference.PreferenceManager
import java.io.File
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import okio.BufferedSink
import okio.buffer
import okio.sink
import okio.source
import rx.Observable
import rx.Observer
import rx.schedulers.Schedulers
import timber.log.Timber

@Singleton class StorageManager @Inject constructor(
    private val context: Context,
    val downloadEventBus: DownloadEventBus,
    val persistenceEngine: PersistenceEngine) : CoroutineScope {
  companion object {
    /**
     * This is a preference key, not a directory name: it holds the audio directory read by
     * getAudioDir and written by setAudioDir.
     */
    val AUDIO_ROOT_DIR = "root-dir"
    val DB_DIR = "db"
    val THUMBS_DIR = "thumbnails"
    val AUDIO_DIR = "audio"

    /**
     * Ten mebibytes in bytes, 10 * 1024 * 1024 = 10,485,760; the L suffix makes the product a
     * Long.
     */
    val LOW_STORAGE_THRESHOLD = 10 * 1024 * 1024L  // 10mb
  }

  lateinit var job: Job
  /**
   * Reading this before job is assigned throws, because job is lateinit; coroutines in this scope
   * run on the main dispatcher and are cancelled with job.
   */
  override val coroutineContext: CoroutineContext get() = Dispatchers.Main + job

  /**
   * This holds the content ids with a move in progress, and every access is wrapped in
   * synchronized(moving) because the move's subscriber and callers of isMoving can run on
   * different threads.
   */
  private val moving = ArrayList<String>()
  private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

  // -- Directories ---------------------------------------------------------------------------- //
  private fun getRootDir(): String {
    // App-specific external storage is used while its volume reports mounted, and internal files
    // storage otherwise, so the result can change between calls.
    return if (sdCardMounted(context.getExternalFilesDir(null))) {
      context.getExternalFilesDir(null).toString()
    } else {
      context.filesDir.absolutePath
    }
  }

  fun getDbDir(): String = getRootDir() + File.separator + DB_DIR

  /**
   * A stored preference wins; the elvis branch repeats the default only because getString is typed
   * as returning a nullable String.
   */
  fun getAudioDir(): String = prefs.getString(AUDIO_ROOT_DIR,
      getRootDir() + File.separator + AUDIO_DIR) ?: getRootDir() + File.separator + AUDIO_DIR

  fun setAudioDir(value: String) {
    prefs.edit().putString(AUDIO_ROOT_DIR, value).apply()
  }

  /**
   * Check to see if the phones "external" storage is currently mounted.
   */
  fun sdCardMounted(externalFilesDir: File?): Boolean {
    // From API 21 the volume holding the given directory is checked, so null means not mounted;
    // older releases ignore the argument and check primary external storage.
    return if (Build.VERSION.SDK_INT >= 21) {
      externalFilesDir != null && Environment.getExternalStorageState(externalFilesDir) == Environment.MEDIA_MOUNTED
    } else {
      Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
    }
  }

  fun getAudioDir(contentId: String): File =
      File(getCurrentRootPath(contentId))

  /**
   * The root stored by the persistence engine comes first, blocking until its first emission;
   * without one, e.g. content abc gives <audio dir>/abc/ with a trailing separator.
   */
  fun getCurrentRootPath(contentId: String): String =
      persistenceEngine.getAudioRoot(contentId).toBlocking().first() ?:
          getAudioDir() + File.separator + contentId + File.separator

  fun getPath(contentId: String, part: Int, chapter: Int): String =
      getCurrentRootPath(contentId) + File.separator + contentId + "-" + part + "-" + chapter + ".mp3"

  // -- Files ---------------------------------------------------------------------------------- //
  @Throws(IOException::class)
  fun getChapterFile(contentId: String, chapter: Chapter): File {
    val file = File(getCurrentRootPath(contentId) + File.separator + getChapterFileName(contentId, chapter))
    // The parent directory is created as a side effect so callers can write the file at once; the
    // IOException means it could neither be found nor created.
    if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
      throw IOException("Unable to create directory: " + file.absolutePath)
    }

    return file
  }

  fun chapterExists(content: Content, chapter: Chapter): Boolean {
    return try {
      getChapterFile(content.id, chapter).exists()
    } catch (e: IOException) {
      // A chapter whose directory can't be created is reported as not existing, not as an error.
      false
    }
  }

  fun isMoving(contentId: String): Boolean = synchronized(moving) {
    moving.contains(contentId)
  }

  private fun isCurrent(contentId: String, directory: String): Boolean =
      getCurrentRootPath(contentId) == directory

  // -- Move API ------------------------------------------------------------------------------- //
  suspend fun moveContent(
      contentId: String,
      directory: String): Observable<DownloadEvent> {
    // This is read before setNewAudioRoot, so the copy reads from where the files are now.
    val sourceRoot = getCurrentRootPath(contentId)
    val sourceDir = File(sourceRoot)
    val destRoot = directory + File.separator + contentId + File.separator
    val destDir = File(destRoot)

    // A duplicate or already finished move only sends an error event and returns the bus, without
    // touching the moving list.
    if (isMoving(contentId) || isCurrent(contentId, destRoot)) {
      downloadEventBus.send(DownloadEvent(isError = true, code = 40204,
          content = Content(contentId),
          message = "Already moved or in progress of moving."))

      return downloadEventBus.toObserverable()
    }

    // The new root is recorded before copying starts, while setCurrentAudioRoot is called only
    // after the chapter loop finishes.
    persistenceEngine.setNewAudioRoot(contentId, destRoot)
    val content = Content(contentId)
    // The id is added after the early return, so a refused move never leaves a mark; failures and
    // onCompleted remove it.
    synchronized(moving) { moving.add(contentId) }

    withContext(Dispatchers.IO) {
      // take(1) limits the move to the first chapter list emitted, so a later change to the stored
      // chapters can't start the copy again.
      persistenceEngine.getChapters(contentId)
          .take(1)
          .subscribe({
            downloadEventBus.send(DownloadEvent(code = 40200,
                content = content,
                message = "Content move started."))

            for (chapter in it) {
              // The root and file name are joined with no separator, so the root must end in one,
              // as the default root and destRoot do.
              val sourceFile = File(sourceRoot + getChapterFileName(contentId, chapter))
              if (sourceFile.exists()) {
                val destFile = File(destRoot + getChapterFileName(contentId, chapter))

                if (!destFile.parentFile.exists() && !destFile.parentFile.mkdirs()) {
                  Timber.e("Exception moving audio: Cannot create destination file.")
                  downloadEventBus.send(DownloadEvent(isError = true, code = 40204,
                      content = content, chapter = chapter, message = "Cannot create destination file."))
                  synchronized(moving) {
                    moving.remove(contentId)
                    revertMove(sourceDir, destDir)
                  }
                  // This leaves the whole chapter-list lambda, so later chapters are skipped and
                  // the new root is never made current.
                  return@subscribe
                }

                var sink: BufferedSink? = null
                var source: MoveProgressSource? = null
                try {
                  sink = destFile.sink().buffer()
                  source = MoveProgressSource(
                      content,
                      chapter,
                      sourceFile,
                      object : MoveProgressListener {
                        override fun update(content: Content, chapter: Chapter, bytesRead: Long,
                            contentLength: Long, done: Boolean) {
                          // Content progress is the bytes already in destDir over the bytes in
                          // both dirs; since source files are deleted per chapter, 30 MB copied
                          // and 70 MB left gives ceil(30 / 100 * 100) = 30.
                          val destDirSize = folderSize(destDir)
                          val sourceDirSize = folderSize(sourceDir)

                          val totalProgress = Math.ceil(
                              (destDirSize.toFloat() / (sourceDirSize + destDirSize.toFloat()) * 100f).toDouble())
                              .toInt()

                          downloadEventBus.send(DownloadEvent(
                              code = 40201,
                              content = content,
                              chapter = chapter,
                              chapterPercentage = (bytesRead.toFloat() / contentLength * 100f).toInt(),
                              contentPercentage = totalProgress))
                        }
                      },
                      sourceFile.source())
                  sink.writeAll(source)

                  sink.close()
                  source.close()
                  // The source chapter is deleted only after both streams close without an
                  // exception, so a failed copy leaves the original in place.
                  sourceFile.delete()
                } catch (e: Exception) {
                  // Close errors are swallowed here so the exception that ended the copy is the
                  // one logged and reported.
                  try { sink?.close() } catch (ignored: IOException) { }
                  try { source?.close() } catch (ignored: IOException) { }
                  Timber.e(e, "Exception moving audio: %s", e.message)
                  downloadEventBus.send(DownloadEvent(isError = true, code = 40204,
                      content = content, chapter = chapter, message = e.message))
                  synchronized(moving) {
                    moving.remove(contentId)
                    revertMove(sourceDir, destDir)
                  }
                  return@subscribe
                }

                // The chapter's url is switched to the new file only after a successful copy;
                // revertMove later finds chapters by this location.
                persistenceEngine.update(contentId, chapter.toBuilder()
                    .url(destFile.toURI().toString())
                    .build())
                downloadEventBus.send(DownloadEvent(code = 40202,
                    content = content, chapter = chapter,
                    message = "Chapter move complete."))
              } else {
                Timber.w("Source file " + sourceFile.absolutePath + " does not exist.")
              }
            }

            persistenceEngine.setCurrentAudioRoot(contentId, destRoot)
            // This runs even when some source files were missing, removing whatever is left under
            // the old root.
            sourceDir.deleteRecursively()

            downloadEventBus.send(DownloadEvent(code = 40203,
                content = content,
                message = "Content move complete."))
          }, {
            it.printStackTrace()
            Timber.e(it, "Error moving content: %s", it.message)
            downloadEventBus.send(DownloadEvent(isError = true, code = 40204, content = content, message = it.message))
            // The id is removed and the files reverted inside the same lock, so isMoving stays
            // true until the revert has finished.
            synchronized(moving) {
              moving.remove(contentId)
              revertMove(sourceDir, destDir)
            }
          }, {
            Timber.d("Move complete.")
            // After take(1) delivers its single list, completion clears the moving mark on the
            // success path.
            synchronized(moving) {
              moving.remove(contentId)
            }
          })
    }

    return downloadEventBus.toObserverable()
  }

  fun folderSize(directory: File): Long {
    var length = 0L
    // This sums file lengths recursively; a missing directory, a listFiles result of null, or an
    // empty listing counts as 0.
    if (directory.exists() && directory.listFiles() != null && !directory.listFiles().isEmpty()) for (file in directory.listFiles()) length += if (file.isFile)
      file.length()
    else
      folderSize(file)

    return length
  }

  internal fun revertMove(
      sourceDir: File,
      destDir: File) {
    // Each file in destDir is matched to a chapter by location; a match is copied back into
    // sourceDir, and every file is deleted afterwards.
    if (destDir.exists() && destDir.listFiles() != null && !destDir.listFiles().isEmpty()) {
      for (file in destDir.listFiles()) {
        val chapter = persistenceEngine
            .chapterByLocation("%" + file.absolutePath)
            .toBlocking()
            .first()

        if (chapter != null) {
          val contentId = chapter.contentId
          if (contentId != null) {
            val chapterFile = File(sourceDir.absolutePath + File.separator + file.name)
            val sink = chapterFile.sink().buffer()

            val fileSource = file.source()
            if (chapterFile.exists())
              sink.writeAll(fileSource)

            sink.close()
            fileSource.close()

            persistenceEngine.update(contentId,
                chapter.toBuilder()
                    .url(chapterFile.toURI().toString())
                    .build()
            )

            // The current root is written only when the stored root differs from sourceDir's
            // absolute path.
            if (persistenceEngine
                .getAudioRoot(contentId)
                .toBlocking()
                .first() != sourceDir.absolutePath)
              persistenceEngine.setCurrentAudioRoot(contentId, sourceDir.absolutePath)
          }
        }

        file.delete()
      }

      // The directory is removed only when it had files, after each of them has been handled.
      destDir.deleteRecursively()
    }
  }

  /**
   * For example, content abc, part 1, chapter 3 gives abc-1-3.mp3.
   */
  internal fun getChapterFileName(contentId: String, chapter: Chapter): String =
      contentId + "-" + chapter.part + "-" + chapter.chapter + ".mp3"

  // -- Deletion ------------------------------------------------------------------------------- //
  @Throws(IOException::class)
  fun delete(contentId: String, chapter: Chapter) {
    // Refusing during a move keeps a delete from racing the copy; the caller gets an error event
    // instead of an exception.
    if (!isMoving(contentId)) {
      delete(getChapterFile(contentId, chapter))
    } else {
      downloadEventBus.send(DownloadEvent(isError = true, code = 40204,
          content = Content(contentId),
          message = "Cannot delete while move is in progress."))
    }
  }

  @Throws(IOException::class)
  fun delete(chapter: Chapter) {
    val contentId = chapter.contentId
    if (contentId != null) {
      val file = getChapterFile(contentId, chapter)
      val dir = file.parentFile

      if (file.exists()) {
        Timber.d("Deleting chapter file " + file.absolutePath + "...")
        if (file.delete()) {
          // The parent directory is removed only once its last file is gone, so sibling chapters
          // keep it.
          if (dir.isDirectory && dir.list().isEmpty())
            dir.delete()
        }
      }
    }
  }

  fun delete(content: Content) {
    if (!isMoving(content.id))
      delete(getAudioDir(content.id))
    else
      downloadEventBus.send(DownloadEvent(isError = true, code = 40204, content = content,
          message = "Cannot delete while move is in progress."))
  }

  fun deleteAllContent() {
    // This clears the preferred or default audio dir only, and it does not check the moving list.
    delete(File(getAudioDir()))
  }

  /**
   * Deletion is depth-first, because a directory can be deleted only after its children are gone.
   */
  private fun delete(file: File) {
    if (!file.exists())
      return

    if (file.isDirectory) {
      for (child in file.listFiles())
        if (child != null) delete(child)

      file.delete()
    }

    if (file.isFile)
      file.delete()
  }

  // -- V3 Migration --------------------------------------------------------------------------- //
  fun convertOldChapterUrls() {
    // This rewrites each chapter from the first v3Chapters list so its url points at the path
    // getChapterFile builds now; errors are only logged.
    persistenceEngine
        .v3Chapters()
        .take(1)
        .flatMap { Observable.from(it) }
        .subscribeOn(Schedulers.io())
        .subscribe(object : Observer<Chapter> {
            override fun onCompleted() {
            }

            override fun onError(t: Throwable) {
              Timber.e(t, "Error converting old chapters: %s", t.message)
            }

            override fun onNext(chapter: Chapter) {
              val contentId = chapter.contentId
              if (contentId != null) {
                val updateChapter = chapter.toBuilder()
                    .url(getChapterFile(contentId, chapter).toURI().toString())
                    .build()

                persistenceEngine.update(contentId, updateChapter)
              }
            }
          })
  }

  fun syncAudioLocations() {
    // This takes the first record from getCorruptAudio and moves its files from newLocation back
    // to currentLocation, unless that content is being moved; errors and completion are ignored.
    persistenceEngine
        .getCorruptAudio()
        .subscribeOn(Schedulers.io())
        .take(1)
        .subscribe({
          Timber.d("Reverting move of %s", it)
          if (!isMoving(it.contentId))
            revertMove(File(it.currentLocation), File(it.newLocation))
        }, { },  { })
  }
}
