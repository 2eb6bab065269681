/*
 * Draws two drag handles over a rendered page and turns the user's drags into a text selection.
 * Touches go to a GestureDetector: a down notifies the listener and clears the chosen handle, and
 * each scroll picks the handle nearer the finger, asks the RMSDKRenderer for the text rects under
 * the point, moves that handle and lets the listener fill highlightRects, which onDraw paints in a
 * translucent colour beneath the handles. A finger lift reports the handles' text corners through
 * onSelectionEnd. setRender must be called before drags do anything, and setPosition places the
 * handles from a HighlightHelper.
 */
package com.rennevio.gvreader.gui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.graphics.drawable.DrawableCompat;

import com.rennevio.gvreader.HighlightHelper;
import com.rennevio.gvreader.R;
import com.rennevio.gvreader.rmsdk.RMSDKRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * A View that displays two markers which the user can drag on its parent render
 * to indicate a selection area
 *
 */
public class HighlightView extends View {

    /**
     * Callbacks for the gesture: start on touch down, move on each drag, end on finger lift,
     * cancel on a single tap; onSelectionMove fills the shared list and returns how many entries
     * are valid.
     */
    public interface HighlightListener {
        void onSelectionStart();

        int onSelectionMove(RectF startMarker, RectF endMarker, List<RectF> highlights);

        void onSelectionEnd(PointF startMarker, PointF endMarker, HighlightHelper helper);

        void onSelectionCanceled();
    }

    /**
     * One drag handle: bounds is the text rect it is anchored to, paddedBounds is where its
     * drawable is drawn after the padding offsets.
     */
    class Marker {

        Drawable drawable;
        RectF padding;
        RectF bounds = new RectF();
        RectF paddedBounds = new RectF();
        private final Rect intBounds = new Rect();

        void setDrawable(Drawable drawable, RectF padding) {
            this.drawable = drawable;
            this.padding = padding;
        }

        void setBounds(RectF bounds) {
            // A zero-height rect leaves the handle in place. For a start handle with a 40x40
            // drawable and padding (-30,-20,0,0), bounds (100,50,110,70) gives a drawn area
            // (70,30,110,70).
            if (bounds.height() != 0) {
                this.bounds.set(bounds);
                this.paddedBounds.left = bounds.left + this.padding.left + this.padding.right;
                this.paddedBounds.top = bounds.top + this.padding.top;
                this.paddedBounds.right = this.paddedBounds.left + drawable.getIntrinsicWidth();
                this.paddedBounds.bottom = bounds.bottom + this.padding.bottom;
                this.intBounds.left = (int) this.paddedBounds.left;
                this.intBounds.top = (int) this.paddedBounds.top;
                this.intBounds.right = (int) this.paddedBounds.right;
                this.intBounds.bottom = (int) this.paddedBounds.bottom;
                // Only the handle's own area is invalidated; the float coordinates are truncated
                // by the int casts.
                drawable.setBounds(this.intBounds);
                HighlightView.this.invalidate(this.intBounds);
            }
        }
    }

    private final Marker startMarker = new Marker();
    private final Marker endMarker = new Marker();

    protected GestureDetector gestureDetector;

    private HighlightListener listener;
    private HighlightHelper helper;
    private RMSDKRenderer render;

    private final Paint paint = new Paint();
    private int highlightColor = 0xFFFF0055;
    /**
     * Filled by the listener during drags; only the first highlightRectsCount entries are drawn.
     */
    private final List<RectF> highlightRects = new ArrayList<>();
    private int highlightRectsCount = 0;

    /**
     * Creates a view from code.
     */
    public HighlightView(Context context) {
        super(context);
        // From API 21 the material handle drawables are used as they are; older versions tint the
        // alpha variants with pad_selection.
        if (Build.VERSION.SDK_INT >= 21) {
            init(context.getResources().getDrawable(R.drawable.text_select_handle_left_material),
                    context.getResources().getDrawable(R.drawable.text_select_handle_right_material));
        } else {
            int color = getResources().getColor(R.color.pad_selection);

            Drawable left = getResources().getDrawable(R.drawable.text_select_handle_left_mtrl_alpha);
            android.graphics.drawable.Drawable dleft = DrawableCompat.wrap(left);
            DrawableCompat.setTint(dleft, color);
            Drawable right = getResources().getDrawable(R.drawable.text_select_handle_right_mtrl_alpha);
            android.graphics.drawable.Drawable dright = DrawableCompat.wrap(right);
            DrawableCompat.setTint(dright, color);
            init(dleft, dright);
        }
    }

    /**
     * Called when the view is inflated from xml.
     */
    public HighlightView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HighlightView);
        // We read the information from the styleable.
        Drawable left = a.getDrawable(R.styleable.HighlightView_startDrawable);
        Drawable right = a.getDrawable(R.styleable.HighlightView_endDrawable);

        // init runs only when both drawables are given in XML; otherwise no marker drawables or
        // gesture detector are set up here.
        if (left != null && right != null) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                int color = getResources().getColor(R.color.pad_selection);
                DrawableCompat.setTint(left = DrawableCompat.wrap(left), color);
                DrawableCompat.setTint(right = DrawableCompat.wrap(right), color);
            }
            init(left, right);
        }
        // Don't forget this
        a.recycle();
    }

    public HighlightView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init(Drawable left, Drawable right) {
        //Marker padding
        RectF padding = new RectF();
        // The start handle is shifted left by three quarters of its width and raised by half its
        // height; the end handle is shifted right by three quarters of its width and its bottom
        // extended by half its height.
        padding.set(-left.getIntrinsicWidth() * 0.75f, -left.getIntrinsicHeight() * 0.5f, 0, 0);
        startMarker.setDrawable(left, padding);
        padding = new RectF();
        padding.set(0, 0, right.getIntrinsicWidth() * 0.75f, right.getIntrinsicHeight() * 0.5f);
        endMarker.setDrawable(right, padding);

        gestureDetector = new GestureDetector(getContext(), new GestureListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event reaches the detector first, so on a lift a single-tap cancel is sent before
        // endHighlight reports the end; all events are consumed.
        gestureDetector.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            endHighlight();
        }
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Highlight rects are painted first so the handles stay on top of them.
        drawDebug(canvas);
        startMarker.drawable.draw(canvas);
        endMarker.drawable.draw(canvas);
    }

    public int getSelectionY() {
        // Top of the start handle's drawn area, including its upward padding.
        return (int) startMarker.paddedBounds.top;
    }

    public void setHighlightColor(int color) {
        // Keeps the RGB part and forces alpha to 0x55, so 0xFF00FF00 becomes 0x5500FF00.
        highlightColor = (color & 0xFFFFFF) | 0x55000000;
    }

    public void setHighlightListener(HighlightListener listener) {
        this.listener = listener;
    }

    public void setRender(RMSDKRenderer render) {
        this.render = render;
    }

    /**
     * Sets the bounds for the markers from the given highlight.
     */
    public void setPosition(HighlightHelper highlight) {
        // Kept for the next onSelectionEnd; setMarkersBounds rewrites endRect.left in place.
        this.helper = highlight;
        setMarkersBounds(highlight.startRect, highlight.endRect);
    }

    /**
     * Ends the highlight process, the {@link HighlightListener#onSelectionEnd(PointF, PointF, HighlightHelper)}
     * event will be sent if the listener is not null.
     */
    private void endHighlight() {
        if (listener != null) {
            // Subtracting the padding undoes the drawing offsets, giving the start rect's
            // bottom-left and the end rect's bottom-right: with a 40 px end drawable and end rect
            // right 200, paddedBounds.right is 230 and 230 minus 30 gives 200.
            PointF startPosition = new PointF(startMarker.paddedBounds.left - startMarker.padding.left,
                    startMarker.paddedBounds.bottom);
            PointF endPosition = new PointF(endMarker.paddedBounds.right - endMarker.padding.right,
                    endMarker.paddedBounds.bottom - endMarker.padding.bottom);
            if (listener != null) {
                listener.onSelectionEnd(startPosition, endPosition, helper);
            }
        }
        // Clearing the count stops onDraw from painting the move highlights.
        highlightRectsCount = 0;
    }

    /**
     * Positions the two markers in the given RectFs
     *
     * @param start bounds for the start marker
     * @param end   bounds for the end marker
     */
    private void setMarkersBounds(RectF start, RectF end) {
        startMarker.setBounds(start);
        // Align the end marker with the right edge of its rect
        end.left = end.right - endMarker.drawable.getIntrinsicWidth();
        endMarker.setBounds(end);
        invalidate();
    }

    /**
     * Positions the two markers in the given RectFs, and deals with situations like the current selected
     * marker is pointing to the highest possible position and the user continue scrolling in this direction.
     *
     * @param start bounds for the start marker
     * @param end   bounds for the end marker
     */
    private void setMarkersBoundsOnSCroll(RectF start, RectF end) {
        // Only the dragged handle moves, and only to a rect with height, so dragging past the
        // first or last text keeps it at its last valid place.
        if (selectedMarker == startMarker && start.height() > 0) {
            startMarker.setBounds(start);
        } else if (selectedMarker == endMarker && end.height() > 0) {
            end.left = end.right - endMarker.drawable.getIntrinsicWidth();
            endMarker.setBounds(end);
        }
    }

    /**
     * Handle being dragged; cleared on each touch down and chosen again by the first scroll.
     */
    private Marker selectedMarker = null;

    private Marker closestMarker(float x, float y) {
        // A point above the start rect or below the end rect picks that handle outright; between
        // them the current handle stays, and only with none chosen does the nearer of the start's
        // top-left and the end's bottom-right corner win.
        if (y < startMarker.bounds.top)
            return startMarker;
        else if (y > endMarker.bounds.bottom)
            return endMarker;
        else if (null != selectedMarker)
            return selectedMarker;

        double up = distance(x, y, startMarker.bounds.left, startMarker.bounds.top);
        double down = distance(x, y, endMarker.bounds.right, endMarker.bounds.bottom);

        return up < down ? startMarker : endMarker;
    }

    private double distance(float x1, float y1, float x2, float y2) {
        float x = x2 - x1;
        x = x * x;
        float y = y2 - y1;
        y = y * y;
        return Math.sqrt(x + y);
    }

    private void drawDebug(Canvas canvas) {
        paint.setColor(highlightColor);
        // Paints the rects from the last move in the translucent highlight colour.
        if (highlightRectsCount > 0) {
            RectF r;
            for (int i = 0; i < highlightRectsCount; i++) {
                r = highlightRects.get(i);
                canvas.drawRect(r.left, r.top, r.right, r.bottom, paint);
            }
        }
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private final Rect dirtyRect = new Rect();
        private final RectF auxDirtyRect = new RectF();

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            if (listener != null) {
                listener.onSelectionCanceled();
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            if (listener != null) {
                listener.onSelectionStart();
            }
            selectedMarker = null;
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            // Without a renderer no text rects can be looked up, so drags are ignored.
            if (render == null) {
                return false;
            }
            // For both handles top minus bottom padding is minus half the drawable height, so the
            // point is lifted by that much and the finger can sit below the handle while it tracks
            // the text above.
            float offset = selectedMarker != null ? (selectedMarker.padding.top - selectedMarker.padding.bottom) : 0;
            selectedMarker = closestMarker(e2.getX(), e2.getY() + offset);
            // The returned array is read as the start rect at index 0 and the end rect at index 1.
            RectF[] result = render.getRectByPoint(e2.getX(), e2.getY() + selectedMarker.padding.top - selectedMarker.padding.bottom);
            setMarkersBoundsOnSCroll(result[0], result[1]);
            if (listener != null) {
                highlightRectsCount = listener.onSelectionMove(startMarker.bounds, endMarker.bounds, highlightRects);
                // Only the area around the new highlight rects is redrawn; handle moves invalidate
                // their own areas in setBounds.
                invalidate(calculateDirtyRect());
            }
            return true;
        }

        /**
         * Builds the rect that contains the areas that needs to be refreshed.
         */
        private synchronized Rect calculateDirtyRect() {
            // With no rects the dirty area is empty; otherwise top comes from the first rect and
            // bottom from the last, so the list must run top to bottom, while left and right are
            // scanned across all rects and the result is rounded outward.
            if (highlightRectsCount < 1) {
                dirtyRect.set(0, 0, 0, 0);
            } else {
                // top
                auxDirtyRect.set(highlightRects.get(0));
                // bottom
                auxDirtyRect.bottom = highlightRects.get(highlightRectsCount - 1).bottom;
                // left and right
                for (int i = 1; i < highlightRectsCount; i++) {
                    if (highlightRects.get(i).left < auxDirtyRect.left) {
                        auxDirtyRect.left = highlightRects.get(i).left;
                    }
                    if (highlightRects.get(i).right > auxDirtyRect.right) {
                        auxDirtyRect.right = highlightRects.get(i).right;
                    }
                }
                auxDirtyRect.roundOut(dirtyRect);
            }
            return dirtyRect;
        }
    }

}
