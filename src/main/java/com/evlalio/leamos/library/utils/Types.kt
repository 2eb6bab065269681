/*
 * Enumerates content categories, each rendering as a lowercase media kind through toString.
 */
package com.evlalio.leamos.library.utils

enum class Types {
    ALL,
    BOOKS,
    AUDIO,
    ARTICLES,
    VIDEO;

    override fun toString() = when(this) {
        // BOOKS and ARTICLES share "text", so the string alone can't tell them apart.
        BOOKS, ARTICLES -> "text"
        AUDIO -> "audio"
        VIDEO -> "video"
        ALL -> ""
    }
}
