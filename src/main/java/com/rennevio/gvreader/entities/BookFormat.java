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
    /** Pages across and down the screen: 1x2 is one page in portrait, 2x1 two pages side by side. */
    public int screenWidth = 1;
    public int screenHeight = 2;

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

    /** Called after screenWidth/screenHeight change; the renderer has no layout setting to pass them to. */
    public void updateConfiguration() {
    }
}
