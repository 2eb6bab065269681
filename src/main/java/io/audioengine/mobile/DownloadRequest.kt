/*
 * Describes one download command: the content, part and chapter to act on, the license, a Type and
 * an Action. equals and hashCode look only at the target, so two requests with different ids or
 * actions compare equal. A custom Parceler writes and reads the fields in a fixed order and
 * carries action even though it is not a constructor parameter. Instances come from the
 * constructor, from the Builder, or from toBuilder on an existing request.
 */
package io.audioengine.mobile

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID
import kotlin.DeprecationLevel.WARNING
import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize

@Parcelize
data class DownloadRequest(
  @JvmField val id: String,
  @JvmField val contentId: String,
  @JvmField val part: Int?,
  @JvmField val chapter: Int?,
  @JvmField val licenseId: String?,
  @JvmField val type: Type = Type.TO_END_WRAP
): Parcelable {

  /**
   * Declared outside the constructor, so copy, the Builder and toBuilder all leave it at START.
   * The companion Parceler writes and restores it explicitly, setting it after construction.
   */
  @JvmField
  var action: Action = Action.START

  enum class Type {
    SINGLE,
    TO_END,
    TO_END_WRAP
  }

  enum class Action {
    START,
    STOP,
    PAUSE,
    CANCEL,
    DELETE
  }

  @Deprecated(
    message = "With the move to Kotlin you should use the generated accessor method.",
    replaceWith = ReplaceWith("getId()"),
    level = WARNING
  )
  fun id(): String {
    return this.id
  }

  @Deprecated(
    message = "With the move to Kotlin you should use the generated accessor method.",
    replaceWith = ReplaceWith("getContentId()"),
    level = WARNING
  )
  fun contentId(): String {
    return this.contentId
  }

  @Deprecated(
    message = "With the move to Kotlin you should use the generated accessor method.",
    replaceWith = ReplaceWith("getPart()"),
    level = WARNING
  )
  fun part(): Int? {
    return this.part
  }

  @Deprecated(
    message = "With the move to Kotlin you should use the generated accessor method.",
    replaceWith = ReplaceWith("getChapter()"),
    level = WARNING
  )
  fun chapter(): Int? {
    return this.chapter
  }

  @Deprecated(
    message = "With the move to Kotlin you should use the generated accessor method.",
    replaceWith = ReplaceWith("getLicenseId()"),
    level = WARNING
  )
  fun licenseId(): String? {
    return this.licenseId
  }

  @Deprecated(
    message = "With the move to Kotlin you should use the generated accessor method.",
    replaceWith = ReplaceWith("getType()"),
    level = WARNING
  )
  fun type(): Type? {
    return this.type
  }

  @Deprecated(
    message = "With the move to Kotlin you should use the generated accessor method.",
    replaceWith = ReplaceWith("getAction()"),
    level = WARNING
  )
  fun action(): Action? {
    return this.action
  }

  // Two requests are equal when they target the same content, part, chapter and type; id and licenseId are ignored.
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as DownloadRequest

    if (contentId != other.contentId) return false
    if (part != other.part) return false
    if (chapter != other.chapter) return false
    return type == other.type
  }

  override fun hashCode(): Int {
    // Hashes the same fields that equals compares, which keeps the two consistent. A null part and
    // a part of 0 hash alike, but equals still tells them apart; the same holds for chapter.
    // type.hashCode is the enum's identity hash, so the value differs between runs and must not be
    // persisted.
    var result = contentId.hashCode()
    result = 31 * result + (part ?: 0)
    result = 31 * result + (chapter ?: 0)
    result = 31 * result + type.hashCode()
    return result
  }

  override fun toString(): String {
    return "DownloadRequest(id='$id', contentId=$contentId, part=$part, chapter=$chapter, licenseId=$licenseId, type=$type, action=$action)"
  }

  /**
   * Copies every constructor field except action, so a request built from the result starts with
   * action START.
   */
  fun toBuilder(): Builder {
    return Builder().id(this.id)
      .contentId(this.contentId)
      .part(this.part)
      .chapter(this.chapter)
      .licenseId(this.licenseId)
      .type(this.type)
  }

  @Deprecated(
    message = "With move to Kotlin named param constructor should be used.",
    replaceWith = ReplaceWith("DownloadRequest()"),
    level = WARNING
  )
  class Builder {

    /**
     * Unlike the constructor, which requires every target field, the Builder defaults id to a
     * random UUID, contentId to an empty string, and part and chapter to 0 rather than null.
     */
    private var id: String = UUID.randomUUID().toString()
    private var contentId: String = ""
    private var part: Int? = 0
    private var chapter: Int? = 0
    private var licenseId: String? = null
    private var type: Type = Type.TO_END_WRAP

    fun id(id: String) = apply { this.id = id }

    fun contentId(contentId: String) = apply { this.contentId = contentId }

    fun part(part: Int?) = apply { this.part = part }

    fun chapter(chapter: Int?) = apply { this.chapter = chapter }

    fun licenseId(licenseId: String?) = apply { this.licenseId = licenseId }

    fun type(type: Type) = apply { this.type = type }

    fun build() = DownloadRequest(id, contentId, part, chapter, licenseId, type)
  }

  companion object : Parceler<DownloadRequest> {

    /**
     * Reads must follow the exact order of write. Part and chapter come back as written, null included. An
     * unknown type name throws in valueOf, and a missing action string throws on the non-null
     * assertion.
     */
    override fun create(parcel: Parcel): DownloadRequest {
      return DownloadRequest(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readValue(Int::class.java.classLoader) as Int?,
        parcel.readValue(Int::class.java.classLoader) as Int?,
        parcel.readString(),
        Type.valueOf(parcel.readString() ?: Type.TO_END_WRAP.name)
      ).also { it.action = Action.valueOf(parcel.readString()!!) }
    }

    /**
     * This write order defines the parcel format that create reads back. type and action are
     * written as enum names via toString, which valueOf accepts.
     */
    override fun DownloadRequest.write(parcel: Parcel, flags: Int) {
      parcel.writeString(id)
      parcel.writeString(contentId)
      parcel.writeValue(part)
      parcel.writeValue(chapter)
      parcel.writeString(licenseId)
      parcel.writeString(type.toString())
      parcel.writeString(action.toString())
    }

    @JvmStatic
    fun builder(): Builder {
      return Builder().id(UUID.randomUUID().toString())
    }
  }
}
