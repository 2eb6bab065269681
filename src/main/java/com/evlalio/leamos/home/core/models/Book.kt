/*
 * Holds one of the user's books as read from JSON, with Gson mapping the snake_case keys to
 * camelCase fields. A second constructor converts the other Book model into this one and fills
 * defaults for missing values. isFromKids and isAudiobook derive their flags from plain strings.
 */
package com.evlalio.leamos.home.core.models

import com.google.gson.annotations.SerializedName

import java.util.Date

class Book(
    val id: Long,
    val title: String,
    val link: String,
    val format: String,
    val author: String,
    val kids: String,
    val loanId: String,
    val active: String,
    val expiration: String?,
    val expired: String?,
    val sample: Int,
    @SerializedName("frontuser_id")
    val frontUserId: String,
    @SerializedName("orderitem_id")
    val orderItemId: String?,
    @SerializedName("catalogitem_id")
    val catalogItemId: String,
    @SerializedName("parent_id")
    val parentId: String?,
    @SerializedName("image_url")
    val imageUrl: String?,
    @SerializedName("item_upc")
    val itemUpc: String,
    val drm: String?
) {
    /**
     * True only for the exact string "1"; "0", "true" or an empty string give false.
     */
    fun isFromKids(): Boolean {
        return kids == "1"
    }

    fun isAudiobook(): Boolean {
        // The match is exact and case-sensitive: "mp3" counts, but "MP3" or "pdf" do not.
        return format == "wma" || format == "mp3"
    }

    /**
     * A String id must be whole-number text: "42" gives 42, but "4.2" makes toLong throw instead
     * of falling back. A Double 42.9 becomes 42.
     */
    constructor(book: com.evlalio.leamos.models.Book) : this(
        // The id may arrive as Double, String or Int; fall back to the current time
        id = (book.id as? Double)?.toLong()
            ?: (book.id as? String)?.toLong()
            ?: (book.id as? Int)?.toLong()
            ?: Date().time,
        title = book.title ?: "",
        link = book.getLink() ?: "",
        format = book.format ?: "",
        author = book.author ?: "",
        kids = book.kids ?: "0",
        loanId = book.loanId ?: "0",
        active = "1",
        expiration = book.expiration,
        expired = book.expired,
        sample = book.sample?.toInt() ?: 0,
        frontUserId = "",
        orderItemId = book.orderItemId ?: book.deliveryId,
        catalogItemId = book.catalogItemId ?: "",
        parentId = book.catalogId,
        imageUrl = book.image?.getURL(),
        itemUpc = book.itemUpc ?: "",
        drm = book.dRM ?: "1"
    )

}
