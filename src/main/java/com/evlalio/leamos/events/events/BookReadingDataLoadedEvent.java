/*
 * Wraps one Book reference, fixed at construction; the getter hands back that same object rather
 * than a copy.
 */
package com.evlalio.leamos.events.events;

import com.evlalio.leamos.models.Book;

public class BookReadingDataLoadedEvent {

    private final Book mBook;

    public BookReadingDataLoadedEvent(Book book) {
        this.mBook = book;
    }

    public Book getBook() {
        return mBook;
    }

}
