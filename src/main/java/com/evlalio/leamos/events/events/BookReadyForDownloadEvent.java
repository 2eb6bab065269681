/*
 * Wraps one Book reference, fixed at construction; the getter hands back that same object rather
 * than a copy.
 */
package com.evlalio.leamos.events.events;

import com.evlalio.leamos.models.Book;

public class BookReadyForDownloadEvent {

    private final Book mBook;

    public BookReadyForDownloadEvent(Book book) {
        this.mBook = book;
    }

    public Book getBook() {
        return mBook;
    }

}
