/*
 * Pairs a book id with a book path, both fixed at construction; neither is checked, so null or
 * empty strings reach readers unchanged.
 */
package com.evlalio.leamos.events.events;

public class BookActivatedEvent {

    private final String mBookId;
    private final String mBookPath;

    public BookActivatedEvent(String bookId, String bookPath) {
        this.mBookId = bookId;
        this.mBookPath = bookPath;
    }

    public String getBookId() {
        return mBookId;
    }

    public String getBookPath() {
        return mBookPath;
    }

}
