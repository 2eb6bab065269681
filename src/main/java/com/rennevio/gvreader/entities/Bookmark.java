/*
 * An immutable pair of location strings for a place in a book, a default form and a CFI form. It
 * is serializable so highlights that hold it can be serialized too.
 */
package com.rennevio.gvreader.entities;

import java.io.Serializable;

public class Bookmark implements Serializable {
    private final String defaultBookmark;
    private final String cfi;

    public Bookmark(String defaultBookmark, String cfi) {
        this.defaultBookmark = defaultBookmark;
        this.cfi = cfi;
    }

    public String getDefault() {
        return defaultBookmark;
    }

    public String getCfi() {
        return cfi;
    }
}
