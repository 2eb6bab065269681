/*
 * Describes a book file by path and id, derives its format from the path's extension, and creates
 * its ReadingInfo lazily on first request.
 */
package com.rennevio.gvreader.entities;

public class Book {
    protected String path;
    protected String id;
    protected BookFormat format;
    protected ReadingInfo readingInfo;

    public Book(String path) {
        this.id = "";
        this.path = path;
        // For "/a/b.epub", the text after the last dot is "epub", which selects EPUB. A path with
        // no dot passes the whole path and falls to PDF, and a null path throws.
        setFormat(path.substring(path.lastIndexOf('.') + 1));
    }

    public Book(String path, String id) {
        this(path);
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public BookFormat getFormat() {
        return format;
    }

    public void setFormat(String format) {
        // Only "epub" in any letter case maps to EPUB. Every other value, including an empty one,
        // becomes PDF.
        if (BookFormat.EPUB.name().equals(format.toUpperCase())) {
            this.format = BookFormat.EPUB;
        } else {
            this.format = BookFormat.PDF;
        }
    }

    public ReadingInfo getReadingInfo() {
        // Built once and then reused, so every caller reads and changes the same instance.
        if (readingInfo == null) {
            readingInfo = new ReadingInfo();
        }
        return readingInfo;
    }
}
