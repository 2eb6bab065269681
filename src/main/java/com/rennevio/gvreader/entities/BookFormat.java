package com.rennevio.gvreader.entities;

/**
 * Capability flags per format: EPUB allows font scaling and highlights, and PDF only allows zoom.
 */
public enum BookFormat {
    EPUB(".epub", false, true, true),
    PDF(".pdf", true, false, false);

    /**
     * Includes the leading dot, unlike the bare suffix that Book.setFormat parses.
     */
    String extension;
    boolean zoomable;
    boolean fontScalable;
    boolean supportHighlight;

    BookFormat(String extension, boolean zoomable, boolean fontScalable, boolean supportHighlight) {
        this.extension = extension;
        this.zoomable = zoomable;
        this.fontScalable = fontScalable;
        this.supportHighlight = supportHighlight;
    }

    public String getExtension() {
        return extension;
    }

    public boolean isZoomable() {
        return zoomable;
    }

    public boolean isFontScalable() {
        return fontScalable;
    }

    public boolean supportHighlight() {
        return supportHighlight;
    }
}
