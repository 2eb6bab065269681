/*
 * Carries one Book and a double progress value, both fixed at construction; the progress is stored
 * as given, with no range check or rounding.
 */
package com.evlalio.leamos.events.events;

import com.evlalio.leamos.models.Book;

public class BookDownloadProgressEvent {

    private final Book mBook;
    private final double mProgress;

    public BookDownloadProgressEvent(Book book, double progress) {
        this.mBook = book;
        this.mProgress = progress;
    }

    public Book getBook() {
        return mBook;
    }

    public double getProgress() {
        return mProgress;
    }

}
