/*
 * Wraps a Book as a search-hit record, using its ISBN as the id and filling a Source from the
 * book's fields. Null book values become empty strings, while drm, hasEbooks, duration and review
 * are always empty and category is null. The cover and thumbnail both take the image URL. The
 * setters can replace the id or source afterwards.
 */
package com.evlalio.leamos.models.hits

import com.evlalio.leamos.models.Book

class Hits(book: Book) {
    private var _id: String? = null
    private var _source: Source? = null

    init {
        this._id = book.isbn

        val extensions = Extensions(
                book.image?.URL ?: "",
                book.image?.URL ?: "",
                ""
        )

        this._source = Source(
                book.catalogItemId ?: "",
                book.catalogId ?: "",
                "",
                book.isbn ?: "",
                book.title ?: "",
                "",
                book.type ?: "",
                book.format ?: "",
                book.sample ?: "",
                extensions,
                "",
                null,
                book.author ?: "",
                "")
    }

    fun id(): String? {
        return this._id
    }

    fun setId(_id: String?) {
        this._id = _id
    }

    fun source(): Source? {
        return this._source
    }

    fun setSource(_source: Source?) {
        this._source = _source
    }
}
