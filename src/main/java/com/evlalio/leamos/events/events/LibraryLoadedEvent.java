/*
 * Carries a list of Book objects; the caller's ArrayList is kept as is, not copied, so later edits
 * show through.
 */
package com.evlalio.leamos.events.events;

import com.evlalio.leamos.models.Book;

import java.util.ArrayList;

public class LibraryLoadedEvent {

    private final ArrayList<Book> mBooks;

    public LibraryLoadedEvent(ArrayList<Book> books) {
        this.mBooks = books;
    }

    public ArrayList<Book> getBooks() {
        return mBooks;
    }

}
