/*
 * Couples an Android Context with one Book, both fixed at construction; note the constructor takes
 * the Context first, and holding it keeps that Context reachable while this object lives.
 */
package com.evlalio.leamos.events.events;

import android.content.Context;

import com.evlalio.leamos.models.Book;

public class BookSampleFinishedEvent {

    private final Book mBook;
    private final Context mContext;

    public BookSampleFinishedEvent(Context context, Book book) {
        this.mBook = book;
        this.mContext = context;
    }

    public Book getBook() {
        return mBook;
    }

    public Context getContext() {
        return mContext;
    }
}
