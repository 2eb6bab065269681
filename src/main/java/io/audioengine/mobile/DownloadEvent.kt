/*
 * Carries one download notification: a numeric code from the companion constants, optional
 * messages, the content and chapter it concerns, and two progress percentages. It extends
 * AudioEngineEvent and overrides its id, isError, code and message. Instances come either from
 * named constructor arguments or from the Builder returned by builder(), and both start from the
 * same defaults of nulls, false and zeros. The no-argument accessor functions return the matching
 * properties unchanged.
 */
package io.audioengine.mobile

import kotlin.DeprecationLevel.WARNING

data class DownloadEvent(
  override var id: String? = null,
  override val isError: Boolean = false,
  override val code: Int? = null,
  override val message: String? = null,
  val shortMessage: String? = null,
  val content: Content? = null,
  val chapter: Chapter? = null,
  val chapterPercentage: Int = 0,
  val contentPercentage: Int = 0
) : AudioEngineEvent() {

  @Deprecated(
    message = "With the move to Kotlin you should use the generated accessor method.",
    replaceWith = ReplaceWith("getId()"),
    level = WARNING
  )
  fun id(): String? {
    return this.id
  }

  @Deprecated(
    message = "With the move to Kotlin you should use the generated accessor method.",
    replaceWith = ReplaceWith("getCode()"),
    level = WARNING
  )
  fun code(): Int? {
    return this.code
  }


  @Deprecated(
    message = "With the move to Kotlin you should use the generated accessor method.",
    replaceWith = ReplaceWith("getMessage()"),
    level = WARNING
  )
  fun message(): String? {
    return this.message
  }

  @Deprecated(
    message = "With the move to Kotlin you should use the generated accessor method.",
    replaceWith = ReplaceWith("getContent()"),
    level = WARNING
  )
  fun content(): Content? {
    return this.content
  }

  @Deprecated(
    message = "With the move to Kotlin you should use the generated accessor method.",
    replaceWith = ReplaceWith("getChapter()"),
    level = WARNING
  )
  fun chapter(): Chapter? {
    return this.chapter
  }

  @Deprecated(
    message = "With the move to Kotlin you should use the generated accessor method.",
    replaceWith = ReplaceWith("getChapterPercentage()"),
    level = WARNING
  )
  fun chapterPercentage(): Int {
    return this.chapterPercentage
  }

  @Deprecated(
    message = "With the move to Kotlin you should use the generated accessor method.",
    replaceWith = ReplaceWith("getContentPercentage()"),
    level = WARNING
  )
  fun contentPercentage(): Int {
    return this.contentPercentage
  }

  @Deprecated(
    message = "With the move to Kotlin you should replace with Constructor and named params",
    replaceWith = ReplaceWith("DownloadEvent()"),
    level = WARNING
  )
  /**
   * Holds values in mutable fields and copies them into a new DownloadEvent on each build() call,
   * so one Builder can produce several events, each reflecting the values set so far.
   */
  class Builder {
    /**
     * These defaults match the constructor defaults, so an unset field gives the same value as an
     * omitted named argument.
     */
    private var id: String? = null
    private var isError = false
    private var code: Int? = null
    private var message: String? = null
    private var shortMessage: String? = null
    private var content: Content? = null
    private var chapter: Chapter? = null
    private var chapterPercentage = 0
    private var contentPercentage = 0

    fun id(id: String?): Builder {
      this.id = id
      return this
    }

    fun isError(isError: Boolean): Builder {
      this.isError = isError
      return this
    }

    fun code(code: Int?): Builder {
      this.code = code
      return this
    }

    fun message(message: String?): Builder {
      this.message = message
      return this
    }

    fun shortMessage(shortMessage: String?): Builder {
      this.shortMessage = shortMessage
      return this
    }

    fun content(content: Content?): Builder {
      this.content = content
      return this
    }

    fun chapter(chapter: Chapter?): Builder {
      this.chapter = chapter
      return this
    }

    fun chapterPercentage(chapterPercentage: Int): Builder {
      this.chapterPercentage = chapterPercentage
      return this
    }

    fun contentPercentage(contentPercentage: Int): Builder {
      this.contentPercentage = contentPercentage
      return this
    }

    fun build(): DownloadEvent {
      // Arguments are passed by position, so this order must follow the constructor. Swapping two
      // parameters of the same type, such as the two percentages or the message strings, would
      // still compile but fill the wrong fields.
      return DownloadEvent(id,isError, code, message,shortMessage,content,chapter, chapterPercentage, contentPercentage)
    }
  }


  /**
   * Codes fall into ranges: 400xx for download and delete lifecycle, 402xx for moves, 41xxx for
   * unknown-action, already-downloaded or downloading, and error cases, and 42000 for progress.
   * CONTENT_DOWNLOAD_COMPLETED is 40001 and CHAPTER_DOWNLOAD_COMPLETED is 40002, the reverse of
   * their declaration order, so compare against the names rather than assuming a sequence.
   */
  companion object {

    /**
     * Download started event code
     */
    const val DOWNLOAD_STARTED: Int = 40000

    /**
     * Chapter download completed event code
     */
    const val CHAPTER_DOWNLOAD_COMPLETED: Int = 40002

    /**
     * Content download completed event code
     */
    const val CONTENT_DOWNLOAD_COMPLETED: Int = 40001


    /**
     * Paused download event code
     */
    const val DOWNLOAD_PAUSED: Int = 40003

    /**
     * Cancelled download event code
     */
    const val DOWNLOAD_CANCELLED: Int = 40004


    /**
     * Deleted download event code
     */
    const val DELETE_COMPLETE: Int = 40005

    /**
     * Content all deleted event code
     */
    const val DELETE_ALL_CONTENT_COMPLETE: Int = 40006

    /**
     * Move download started event code
     */
    const val CONTENT_MOVE_STARTED: Int = 40200

    /**
     * Move download progress event code
     */
    const val CONTENT_MOVE_PROGRESS: Int = 40201

    /**
     * Move download complete event code
     */
    const val CHAPTER_MOVE_COMPLETE: Int = 40202

    /**
     * Move download content complete event code
     */
    const val CONTENT_MOVE_COMPLETE: Int = 40203

    /**
     * Move download error event code
     */
    const val CONTENT_MOVE_ERROR: Int = 40204

    /**
     * Unknown download error event code
     */
    const val UNKNOWN_DOWNLOAD_ERROR: Int = 41000

    /**
     * Unknown download action event code
     */
    const val UNKNOWN_DOWNLOAD_ACTION: Int = 41002

    /**
     * Chapter downloaded already event code
     */
    const val CHAPTER_ALREADY_DOWNLOADED: Int = 41003

    /**
     * Chapter already downloading event code
     */
    const val CHAPTER_ALREADY_DOWNLOADING: Int = 41004

    /**
     * Not enough space error event code
     */
    const val NOT_ENOUGH_SPACE_ERROR: Int = 41005

    /**
     * Error Downloading File
     */
    const val ERROR_DOWNLOADING_FILE: Int = 41021

    /**
     * Download progress update event code
     */
    const val DOWNLOAD_PROGRESS_UPDATE: Int = 42000

    @Deprecated(
      message = "With the move to Kotlin you should use constructor with named arguments.",
      replaceWith = ReplaceWith("DownloadEvent()"),
      level = WARNING
    )
    @JvmStatic
    fun builder(): Builder {
      // Each call returns a fresh Builder, so callers never share builder state.
      return Builder()
    }
  }
}
