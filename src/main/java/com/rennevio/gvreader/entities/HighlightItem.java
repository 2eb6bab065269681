/*
 * Records a highlighted passage with its title, text, start and end Bookmarks, a date string and a
 * list index. The dated constructors store the date as "dd-MM-yy" text, either for the current
 * moment or for a given Date. The class is Serializable, which is why Bookmark must be as well.
 */
package com.rennevio.gvreader.entities;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HighlightItem implements Serializable {

    /**
     * Keeping this value fixed lets earlier serialized highlights load. Changing it makes them
     * fail with InvalidClassException.
     */
    private static final long serialVersionUID = -743567666310267393L;

    private int index;
    private String date;
    private String title;
    private String text;
    private Bookmark bookmarkFrom;
    private Bookmark bookmarkTo;

    /**
     * Leaves every reference null and the index 0, so callers fill the fields through setters.
     */
    public HighlightItem() {
    }

    public HighlightItem(String title, String text, Bookmark bookmarkFrom, Bookmark bookmarkTo) {
        this.title = title;
        this.text = text;
        this.bookmarkFrom = bookmarkFrom;
        this.bookmarkTo = bookmarkTo;
        // Formats in the default time zone with a two-digit year, so the stored text cannot be
        // turned back into a full year without ambiguity.
        this.date = new SimpleDateFormat("dd-MM-yy").format(new Date());
    }

    public HighlightItem(String title, String text, Bookmark bookmarkFrom, Bookmark bookmarkTo, Date date) {
        this.title = title;
        this.text = text;
        this.bookmarkFrom = bookmarkFrom;
        this.bookmarkTo = bookmarkTo;
        // A null date makes format throw NullPointerException.
        this.date = new SimpleDateFormat("dd-MM-yy").format(date);
    }

    /**
     * No constructor sets the index, so it stays 0 until this is called.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Bookmark getBookmarkFrom() {
        return bookmarkFrom;
    }

    public void setBookmarkFrom(Bookmark bookmarkFrom) {
        this.bookmarkFrom = bookmarkFrom;
    }

    public Bookmark getBookmarkTo() {
        return bookmarkTo;
    }

    public void setBookmarkTo(Bookmark bookmarkTo) {
        this.bookmarkTo = bookmarkTo;
    }

    public String toString() {
        return String.format("[%s, %s]", title, text);
    }
}
