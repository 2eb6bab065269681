/*
 * Wraps one Book reference, fixed at construction; the getter returns that same object, not a
 * copy.
 */
package com.evlalio.leamos.events.events;

import com.evlalio.leamos.models.Book;

public class BookMetadataEvent {

    private final Book mBook;

    public BookMetadataEvent(Book book) {
        this.mBook = book;
    }

    public Book getBook() {
        return mBook;
    }

}
