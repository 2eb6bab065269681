/*
 * A node in a tree of entries, each with label text, a Bookmark location and child nodes.
 * ReadingInfo keeps its bookmark list as nodes of this type.
 */
package com.rennevio.gvreader.entities;

import java.util.ArrayList;
import java.util.List;

public class TOCItem {
    private String text;
    private Bookmark bookmark;
    private List<TOCItem> subItems;

    /**
     * Leaves text and bookmark null, so toString then prints "null" for both.
     */
    public TOCItem() {
        this.subItems = new ArrayList<>();
    }

    public TOCItem(String text, String defaultBookmark, String cfi) {
        this.subItems = new ArrayList<>();
        this.text = text;
        this.bookmark = new Bookmark(defaultBookmark, cfi);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Bookmark getBookmark() {
        return bookmark;
    }

    public void setBookmark(Bookmark bookmark) {
        this.bookmark = bookmark;
    }

    public List<TOCItem> getSubItems() {
        return subItems;
    }

    public void addSubitem(TOCItem bookmarkItem) {
        this.subItems.add(bookmarkItem);
    }

    /**
     * Bookmark defines no toString, so the location appears as the class name and hash code rather
     * than its strings.
     */
    public String toString() {
        return String.format("[%s, %s]", text, bookmark);
    }
}
