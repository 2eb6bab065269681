/*
 * A View subclass that declares state for a draggable marker: float region and dirty rects,
 * current and original size, parent size and padding, X and Y limits with a height interval, a
 * list of allowed positions sized for two, scratch rects and a drawable. The constructor passes
 * only the context to View.
 */
package com.rennevio.gvreader.gui.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MarkerView extends View {

    private RectF mRegion = new RectF();

    private RectF dirty = new RectF();

    private final PointF mSize = new PointF();

    private final PointF mOriginalSize = new PointF();

    private final Point parentSize = new Point();

    private final Point parentPadding = new Point();

    private float maxX, maxY, heightInterval;

    private List<RectF> enabledPosition = new ArrayList<>(2);

    private final RectF futureMarkerRect = new RectF();
    private final RectF dragRect = new RectF();
    private final Rect roundRect = new Rect();

    private Drawable drawable;

    public MarkerView(Context context, Drawable marker) {
        super(context);
    }
}
