/*
 * Presents a paged reader surface built from three child page views laid side by side as previous,
 * current and next, all offset together by a shared viewport rectangle. A fling calls move, which
 * tells the BitmapProvider to change page and animates the viewport with an OverScroller through a
 * self-reposting Runnable; when the scroll ends the three pages get fresh bitmaps and the viewport
 * snaps back. Pinch gestures go through the inner scale listener, which updates the shared scale
 * and rescales the current page. When zoomed and idle, a background task renders a sharper page
 * that dispatchDraw paints over the children. setBitmapProvider must be called before any fling or
 * high-quality render, since it also creates the scroller.
 */
package com.rennevio.gvreader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.OverScroller;

public class ReaderView extends ViewGroup {
  /**
   * Callbacks to the host: onMeasured fires from onSizeChanged with a non-zero size, and onRefresh
   * fires after every refreshBitmaps.
   */
  public interface ReaderEventsListener {
    public void onMeasured(int width, int height);
    public void onRefresh();
  }
  
  /**
   * No-op listener used as the default so readerEventListener is never null.
   */
  static public class EmptyReaderEventsListener implements ReaderEventsListener {

    @Override
    public void onMeasured(int width, int height) {
      
    }

    @Override
    public void onRefresh() {
      
    }
    
  }

  private OverScroller scroller;
  private BitmapProvider bitmapProvider = null;
  private ReaderEventsListener readerEventListener = new EmptyReaderEventsListener();
  private ScaleGestureDetector.OnScaleGestureListener scaleGestureListener = new DefaultScaleGestureDetector();
  
  /**
   * Child pages; onLayout places prevPage one view width left of currentPage and nextPage one
   * width right.
   */
  private PageView prevPage;
  private PageView currentPage;
  private PageView nextPage;
  /**
   * Horizontal window over the pages; its left edge moves during a page-turn animation and is
   * reset to 0 afterwards.
   */
  private Rect viewport;
  /**
   * Shared with all three pages and the high-quality overlay, so the night-mode colour filter on
   * it affects everything drawn.
   */
  private Paint paint = new Paint();

  /**
   * Absolute zoom factor, 1 when not zoomed and at most 8 after a pinch.
   */
  protected float scale = 1f;
  protected boolean scaling = false;
  /**
   * Set only when hqTask has finished; dispatchDraw then draws the provider's scaled page.
   */
  protected boolean hqImageAvailable = false;
  protected AsyncTask<Void, Void, Void> hqTask = null;
  
  public ReaderView(Context context) {
    super(context);
    init(context);
  }

  public ReaderView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  private void init(Context context) {
    paint.setColor(Color.BLACK);
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
    
    prevPage = new PageView(context, paint);
    currentPage = new PageView(context, paint);
    nextPage = new PageView(context, paint);
    
    addView(prevPage);
    addView(currentPage);
    addView(nextPage);
  }

  /**
   * Null is ignored, so the current listener stays in place.
   */
  public void setOnMeasuredListener(ReaderEventsListener readerEventListener) {
    if (readerEventListener == null) {
      return;
    }
    
    this.readerEventListener = readerEventListener;
  }
  
  /**
   * Bitmaps are refreshed in a posted Runnable, so they load on the UI thread after the current
   * message.
   */
  public void setBitmapProvider(BitmapProvider bitmapProvider) {
    this.bitmapProvider = bitmapProvider;
    post(new Runnable() {
      
      @Override
      public void run() {
        refreshBitmaps();
      }
    });
    scroller = new OverScroller(getContext(), new AccelerateInterpolator());
  }

  /**
   * Zero sizes are skipped, so the listener only hears about a real size.
   */
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    if (w != 0 && h != 0) {
      super.onSizeChanged(w, h, oldw, oldh);
      readerEventListener.onMeasured(getMeasuredWidth(), getMeasuredHeight());
    }
  }

  /**
   * Each child is forced to exactly this view's measured size.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    int wMS = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
    int hMS = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
    prevPage.measure(wMS, hMS);
    currentPage.measure(wMS, hMS);
    nextPage.measure(wMS, hMS);
    
    // The viewport is created on the first measure only and keeps that width afterwards.
    if (viewport == null) {
      viewport = new Rect(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Full view width; e.g. 1080 puts prevPage at -1080..0 and nextPage at 1080..2160 while
    // viewport.left is 0.
    int prevOffset = r - l;
    prevPage.layout(viewport.left - prevOffset, 0, viewport.right - prevOffset, b - t);
    currentPage.layout(viewport.left, 0, viewport.right, b - t);
    nextPage.layout(viewport.left + prevOffset, 0, viewport.right + prevOffset, b - t);
  }

  public ScaleGestureDetector.OnScaleGestureListener getScaleGestureListener() {
    return scaleGestureListener;
  }
  
  public boolean isScaled() {
    return scale != 1f;
  }
  
  public boolean isScaling() {
    return scaling;
  }

  /**
   * Returns to unzoomed state and drops any high-quality overlay, since it was rendered for the
   * old scale.
   */
  public void resetScale() {
    scale = 1f;
    currentPage.scale(new PointF(0, 0), scale);
    removeHQ();
  }
  
  public PointF calculateScaledPoint(float x, float y) {
    return currentPage.calculateScaledPoint(x, y, scale);
  }

  /**
   * Night mode sets the paint white and applies a filter; day mode sets it black and clears the
   * filter.
   */
  public void setNightMode(boolean enabled) {
    paint.setColor(Color.BLACK);
    ColorMatrixColorFilter cmcf = null;
    if (enabled) {
      paint.setColor(Color.WHITE);
      ColorMatrix negative = new ColorMatrix(new float[] {
          -1, 0, 0, 0, 255,
          0, -1, 0, 0, 255,
          0, 0, -1, 0, 255,
          0, 0, 0, 0, 255
        });
      ColorMatrix noSaturation = new ColorMatrix();
      noSaturation.setSaturation(0);

      ColorMatrix m = new ColorMatrix();
      // setConcat(negative, noSaturation) applies desaturation first and then inversion, giving an
      // inverted greyscale.
      m.setConcat(negative, noSaturation);

      cmcf = new ColorMatrixColorFilter(m);
    }
    paint.setColorFilter(cmcf);
    postInvalidate();
    currentPage.postInvalidate();
  }
  
  /**
   * Night mode is inferred from the presence of a colour filter on the shared paint.
   */
  public boolean isNightModeEnabled() {
    return paint.getColorFilter() != null;
  }
  
  public void updatePages() {
    bitmapProvider.refreshPages();
  }

  public void onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    // Horizontal speeds between -300 and 300 are ignored, as is any fling before a provider is
    // set.
    if (velocityX < 300f && velocityX > -300f || bitmapProvider == null) {
      return;
    }
    
    // No page turn starts while the provider is still rendering a neighbour page.
    if (!bitmapProvider.isRenderingPrev() && !bitmapProvider.isRenderingNext()) {
      // A rightward fling (positive velocity) turns back, a leftward one turns forward, unless
      // already at the first or last page.
      if (velocityX > 0) {
        if (!bitmapProvider.isInFirstPage()) {
          move(-viewport.width());
        }
      } else {
        if (!bitmapProvider.isInLastPage()) {
          move(viewport.width());
        }
      }
    }
  }

  public void scale(PointF focus, float factor) {
    currentPage.scale(focus, factor);
  }
  
  /**
   * Deltas are divided by scale; e.g. a 100 px drag at scale 2 pans the page by 50.
   */
  public void pan(float deltaX, float deltaY) {
    currentPage.pan(deltaX / scale, deltaY / scale);
  }

  /**
   * A turn requested while an animation is still running is dropped.
   */
  private void move(int delta) {
    if (!scroller.isFinished()) {
      return;
    }

    // The scroll runs from 0 to -delta; for a next turn with width 1080, currX goes 0 to -1080,
    // sliding nextPage from 1080 to 0.
    scroller.startScroll(0, 0, -delta, 0);
    final boolean isPrev = delta < 0;
    
    if (isPrev) {
      bitmapProvider.gotoPrev();
    } else {
      bitmapProvider.gotoNext();
    }
    
    // Reposts itself each frame, copying the scroller position into the viewport and requesting
    // layout so onLayout moves the children.
    post(new Runnable() {
      @Override
      public void run() {
        if (!scroller.isFinished()) {
          scroller.computeScrollOffset();
          viewport.left = scroller.getCurrX();
          viewport.right = scroller.getCurrX() + getMeasuredWidth();
          post(this);
        } else {
          // When the scroll ends, the new pages are loaded before the viewport snaps back to 0, so
          // the page shown stays the same.
          refreshBitmaps();
          viewport.left = 0;
          viewport.right = getMeasuredWidth();
          addHQ();
        }
        requestLayout();
      }
    });
    
    // The overlay belongs to the old page, so it is removed as soon as a turn starts.
    removeHQ();
  }

  private void refreshBitmaps() {
    currentPage.setPage(bitmapProvider.getCurrentPage());
    prevPage.setPage(bitmapProvider.getPrevPage());
    nextPage.setPage(bitmapProvider.getNextPage());
    
    readerEventListener.onRefresh();
  }
  
  /**
   * The high-quality bitmap is drawn over the children at the origin with the shared paint, so
   * night mode also applies to it.
   */
  @Override
  protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
    if (hqImageAvailable) {
      canvas.drawBitmap(bitmapProvider.getScaledPage().bitmap, 0, 0, paint);
    }
  }
  
  /**
   * Any earlier render is cancelled first; nothing is rendered while unzoomed or while a page turn
   * is animating.
   */
  public void addHQ() {
    if (hqTask != null) {
      hqTask.cancel(true);
      hqTask = null;
    }
    
    if (!isScaled() || !scroller.isFinished()) {
      return;
    }
    
    hqTask = new AsyncTask<Void, Void, Void>() {

      @Override
      protected Void doInBackground(Void... params) {
        // The render offset is the negated top-left of the current page's viewportRect.
        Point offset = new Point();
        offset.x = -(int) currentPage.viewportRect.left;
        offset.y = -(int) currentPage.viewportRect.top;
        bitmapProvider.scaledRender(scale, offset);
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        // Runs on the UI thread once rendering is done, turning on the overlay and redrawing.
        hqImageAvailable = true;
        postInvalidate();
      }
    };
    hqTask.execute();
  }
  
  public void removeHQ() {
    if (hqTask != null) {
      hqTask.cancel(true);
      hqTask = null;
    }
    
    hqImageAvailable = false;
    postInvalidate();
  }
  
  /**
   * Pinch handler that keeps scale within MIN_ZOOM..MAX_ZOOM and passes it to the current page.
   */
  private class DefaultScaleGestureDetector implements ScaleGestureDetector.OnScaleGestureListener {
    private static final float MAX_ZOOM = 8.0f;
    private static final float MIN_ZOOM = 1.0f;
    
    private PointF scaleFocus = new PointF();
    
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
      float scaleBefore = scale;
      float deltaScale = detector.getScaleFactor();
      
      scale *= detector.getScaleFactor();
      
      // Both clamp expressions reduce to the limit itself; e.g. 6 × 1.5 = 9 becomes 8.
      if (scale > MAX_ZOOM) {
        scale = (MAX_ZOOM / scaleBefore) * scaleBefore;
      }
      if (scale < MIN_ZOOM) {
        scale = scaleBefore * (MIN_ZOOM / scaleBefore);
      }
      
      // The focus is stored as a fraction of the view size; e.g. x 540 on width 1080 gives 0.5.
      scaleFocus.x = detector.getFocusX() / getWidth();
      scaleFocus.y = detector.getFocusY() / getHeight();
      
      // Passes the absolute scale, not the step factor, to the current page.
      scale(scaleFocus, scale);
      
      return true;
    }
    
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
      scaleFocus.x = detector.getFocusX() / getWidth();
      scaleFocus.y = detector.getFocusY() / getHeight();
      
      scaling = true;
      
      removeHQ();
      
      return true;
    }
    
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
      // A new render is requested for the final scale; isScaling keeps returning true for 100 ms
      // after the pinch ends.
      addHQ();
      postDelayed(new Runnable() {
        
        @Override
        public void run() {
          scaling = false;
        }
      }, 100);
    }
  }
}
