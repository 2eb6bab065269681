/*
 * Draws a page bitmap by stretching the part of it inside viewportRect across the whole view.
 * scale and pan move that viewport, and calculateScaledPoint maps view coordinates back through
 * the viewport and the page's fit transform. setPage must first be given a page with a bitmap,
 * because scale and pan dereference viewportRect.
 */
package com.rennevio.gvreader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.rennevio.gvreader.rmsdk.Page;

public class PageView extends View {

	private Page page = null;
	private Paint paint;
	/**
	 * Visible region in bitmap coordinates, null until a page with a bitmap is set.
	 */
	RectF viewportRect = null;
	Rect viewRect = new Rect();
	Rect viewport = new Rect();
	
	public PageView(Context context, Paint paint) {
		super(context);
		this.paint = paint;
	}

	public void setPage(Page p) {
		page = p;

		// The viewport is initialized only once, to the full bitmap, so later pages keep the
		// current zoom and pan.
		if (viewportRect == null && page != null && page.bitmap != null) {
			viewportRect = new RectF(0, 0, page.bitmap.getWidth(), page.bitmap.getHeight());
		}
		
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewRect.set(0, 0, getWidth(), getHeight());
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Fills the whole view with the shared paint first, so the background still shows while no
		// bitmap is available.
		canvas.drawRect(viewRect, paint);

        if (page == null || page.bitmap==null) return;

		// Rounds outward to integer bounds, because drawBitmap takes an integer source rectangle.
		viewportRect.roundOut(viewport);
		canvas.drawBitmap(page.bitmap, viewport, viewRect, paint);
	}
	
	/**
	 * The new viewport size is the view size divided by the factor, and focus (0 to 1) decides
	 * where the shrink lands. Example: in a 1000-wide view with viewport 0 to 1000, factor 2 and
	 * focus.x 0.5 give w 500 and x = 0 + 500 * 0.5 = 250. A factor of exactly 1 resets to the view
	 * bounds.
	 */
	public void scale(PointF focus, float scaleFactor) {
		float w = getWidth() / scaleFactor;
		float h = getHeight() / scaleFactor;
		float x = viewportRect.left + (viewportRect.width() - w) * focus.x;
		float y = viewportRect.top + (viewportRect.height() - h) * focus.y;
		viewportRect.set(x, y, x + w, y + h);

		if (scaleFactor == 1.0f) {
			viewportRect.set(0, 0, getWidth(), getHeight());
		}
		
		postInvalidate();
	}

	/**
	 * Shifts the viewport, then pushes it back inside viewRect without resizing. Example: a left
	 * edge of -20 becomes 0 and the right edge grows by 20.
	 */
	public void pan(float delta_x, float delta_y) {
		viewportRect.offset(delta_x, delta_y);

		if(viewportRect.left < 0) {
			viewportRect.right -= viewportRect.left;
			viewportRect.left = 0;
		}

		if(viewportRect.top < 0) {
			viewportRect.bottom -= viewportRect.top;
			viewportRect.top = 0;
		}

		if(viewportRect.right > viewRect.right) {
			viewportRect.left -= viewportRect.right - viewRect.right;
			viewportRect.right = viewRect.right;
		}

		if(viewportRect.bottom > viewRect.bottom) {
			viewportRect.top -= viewportRect.bottom - viewRect.bottom;
			viewportRect.bottom = viewRect.bottom;
		}

		postInvalidate();
	}

	/**
	 * Returns null without a viewport or page. Otherwise it undoes the zoom, adds the viewport
	 * origin, then inverts the page's fit translate and scale.
	 */
	public PointF calculateScaledPoint(float x, float y, float scaleFactor) {
		PointF p = null;

		if (viewportRect == null || page == null)
			return p;

		x = x / scaleFactor;
		y = y / scaleFactor;
		
		p = new PointF(viewportRect.left + x, viewportRect.top + y);
		p.set((p.x - page.fitTranslate.x) / page.fitScale, (p.y - page.fitTranslate.y) / page.fitScale);
		return p;
	}

}
