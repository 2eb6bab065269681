/*
 * Holds one book's reading preferences and annotations: the reading position string, font size,
 * brightness, scale, night mode, margins, a bookmark list of TOCItems and a highlight list. The
 * lists and the margins Rect are handed out directly, so callers change the stored state in place.
 */
package com.rennevio.gvreader.entities;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class ReadingInfo {
    private String readingBookmark = null;
    /**
     * A fresh instance starts with font 15, brightness -1, scale 1.0 and night mode off.
     */
    private float fontSize = 15;
    private float brightness = -1;
    private float scale = 1.0f;
    private boolean nightMode = false;
    private Rect margins = new Rect();
    private ArrayList<TOCItem> bookmarkList = new ArrayList<>();
    private ArrayList<HighlightItem> highlightList = new ArrayList<>();

    public ArrayList<HighlightItem> getHighlightList() {
        return highlightList;
    }

    /**
     * Stores the given list reference itself, so the caller's later changes show here. A null list
     * makes addSelectionItem throw.
     */
    public void setSelectionList(ArrayList<HighlightItem> highlightList) {
        this.highlightList = highlightList;
    }

    public void addSelectionItem(HighlightItem selection) {
        highlightList.add(selection);
    }

    public String getReadingBookmark() {
        return readingBookmark;
    }

    public void setReadingBookmark(String readingBookmark) {
        this.readingBookmark = readingBookmark;
    }

    public List<TOCItem> getBookmarkList() {
        return bookmarkList;
    }

    public void addBookmarkItem(TOCItem bookmarkItem) {
        bookmarkList.add(bookmarkItem);
    }

    /**
     * Removes by position, and an index outside 0 to size-1 throws IndexOutOfBoundsException.
     */
    public void removeBookmark(int index) {
        bookmarkList.remove(index);
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public float getBrightness() {
        return brightness;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public boolean isNightMode() {
        return nightMode;
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }

    /**
     * There is no setter, so margins change only by mutating this returned Rect.
     */
    public Rect getMargins() {
        return margins;
    }

}
