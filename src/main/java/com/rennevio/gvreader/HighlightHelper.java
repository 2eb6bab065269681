/*
 * Mutable holder grouping one highlight's index, text, from and to strings, and start and end
 * rectangles; the constructor only assigns fields.
 */
package com.rennevio.gvreader;

import android.graphics.RectF;

public class HighlightHelper {
    public int index;
    public String text;
    public String from;
    public String to;
    public RectF startRect;
    public RectF endRect;

    public HighlightHelper (int index, String text, String from, String to, RectF startRect, RectF endRect) {
        this.index = index;
        this.text = text;
        this.from = from;
        this.to = to;
        this.startRect = startRect;
        this.endRect = endRect;
    }
}
