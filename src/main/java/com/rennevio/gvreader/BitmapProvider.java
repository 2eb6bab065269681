/*
 * Keeps page bitmaps ready around the reader's position: previous, current and next, plus a fourth
 * for zoomed drawing, all drawn by the renderer at the viewport size. Navigation moves the
 * renderer and rotates the three Page objects so pages already drawn are reused. It then redraws
 * only the one new neighbour, on a background thread that holds the renderer's lock. Each phase is
 * reported to the listener through setState, and the listener also hears onPrev and onNext with
 * the new bookmark. Every look at a neighbour moves the renderer one step and back, so the
 * renderer stays on the current page after each public call.
 */
package com.rennevio.gvreader;

import android.graphics.Point;
import android.graphics.RectF;

import com.rennevio.gvreader.entities.Bookmark;
import com.rennevio.gvreader.rmsdk.Page;
import com.rennevio.gvreader.rmsdk.RMSDKRenderer;

public class BitmapProvider
	{
	/**
	 * Callbacks run on whichever thread changes the state; during gotoPrev and gotoNext that is a
	 * worker thread, not the UI thread.
	 */
	public interface OnStateChangedListener
		{
		public abstract void onStateChanged(BitmapProviderState newState);
		public abstract void onNext(Bookmark bookmark);
		public abstract void onPrev(Bookmark bookmark);
		}
	
	/**
	 * Default listener so that setState and navigation can call it before any real listener is
	 * registered.
	 */
	class EmptyOnStateChangedListener implements OnStateChangedListener
		{
		
		@Override
		public void onStateChanged(BitmapProviderState newState)
			{
			}
		
		@Override
		public void onNext(Bookmark bookmark)
			{
			}
		
		@Override
		public void onPrev(Bookmark bookmark)
			{
			}
		
		}

	public enum BitmapProviderState
		{
		IDLE, CREATING_BITMAP, RENDERING_CURRENT, RENDERING_PREV, RENDERING_NEXT
		}
	
	private RMSDKRenderer render;
	private Page prevPage = new Page();
	private Page currentPage = new Page();
	private Page nextPage = new Page();
	/**
	 * Drawn only by scaledRender at a zoom factor; it is not part of the prev, current and next
	 * rotation.
	 */
	private Page scaledPage = new Page();
	private Point viewportSize = new Point();
		
	/**
	 * Set by setCurrentBookmark and by each navigation step from the renderer's position; it is
	 * null until one of those runs.
	 */
	private String currentBookmark; 
	private OnStateChangedListener listener = new EmptyOnStateChangedListener();
	
	private BitmapProviderState state = BitmapProviderState.IDLE;
	
	public BitmapProvider(RMSDKRenderer render, int width, int height) throws OutOfMemoryError
		{
		this.render = render;	
		init(width, height);
		}
		
	
	/**
	 * Stores the viewport size and resets all four pages to it, reporting CREATING_BITMAP and then
	 * IDLE; isValidSize compares a later size against the one stored here.
	 */
	public void init(int width, int height)
		{
		viewportSize.set(width, height);
		
		setState(BitmapProviderState.CREATING_BITMAP);
		
		prevPage.reset(width, height);
		currentPage.reset(width, height);
		nextPage.reset(width, height);
		scaledPage.reset(width, height);
		
		setState(BitmapProviderState.IDLE);
		}


	public boolean isValidSize(int width, int height)
		{
		return width == viewportSize.x && height == viewportSize.y;
		}
	
	public void setOnStateChangedListener(OnStateChangedListener listener)
		{
		this.listener = listener;
		}
	
	public Page getPrevPage()
		{
		return prevPage;
		}


	public Page getCurrentPage()
		{
		return currentPage;
		}


	public Page getNextPage()
		{
		return nextPage;
		}


	public Page getScaledPage()
		{
		return scaledPage;
		}


	public boolean isInFirstPage()
		{
		return render.isInFirstPage();
		}
	
	public boolean isInLastPage()
		{
		return render.isInLastPage();
		}
	
	public boolean isRenderingPrev()
		{
		return state == BitmapProviderState.RENDERING_PREV;
		}
	
	public boolean isRenderingNext()
		{
		return state == BitmapProviderState.RENDERING_NEXT;
		}
	
	public String getCurrentBookmark()
		{
		return currentBookmark;
		}
	
	/**
	 * Redraws only the current page, and unlike refreshPages it does not take the renderer lock.
	 */
	public void silentRender()
		{
		setState(BitmapProviderState.RENDERING_CURRENT);
		render(currentPage);
		setState(BitmapProviderState.IDLE);	
		}
	
	/**
	 * Redraws current, then next, then previous at the renderer's position; the state stays
	 * RENDERING_CURRENT throughout, so isRenderingNext and isRenderingPrev report false here.
	 */
	public void refreshPages()
		{
		synchronized (render)
		{
		setState(BitmapProviderState.RENDERING_CURRENT);
		render(currentPage);
		// At either end of the book the neighbour slot is not redrawn and keeps whatever its
		// bitmap already held.
		if (!render.isInLastPage())
			{
			render.moveForward();
			render(nextPage);
			render.moveBackward();
			}
		if (!render.isInFirstPage())
			{
			render.moveBackward();
			render(prevPage);
			render.moveForward();
			}
		setState(BitmapProviderState.IDLE);	
		}
		}

	
	/**
	 * Jumps the renderer to the bookmark and draws all three pages, stepping back and forth so the
	 * renderer ends on the bookmarked page.
	 */
	public void setCurrentBookmark(String bookmark)
		{
		synchronized (render)
			{
			render.gotoBookmark(bookmark);
			currentBookmark = bookmark;
			
			setState(BitmapProviderState.RENDERING_CURRENT);
			render(currentPage);
			if (!render.isInFirstPage())
				{
				setState(BitmapProviderState.RENDERING_PREV);
				render.moveBackward();
				render(prevPage);
				render.moveForward();
				}
			if (!render.isInLastPage())
				{
				setState(BitmapProviderState.RENDERING_NEXT);
				render.moveForward();
				render(nextPage);
				render.moveBackward();
				}
			setState(BitmapProviderState.IDLE);	
			}
		
		}
	
	
	
	/**
	 * Returns at once; the work runs on a new thread that holds the renderer lock, so a second
	 * call waits until the first has finished.
	 */
	public void gotoPrev()
		{
		new Thread(new Runnable()
			{
			@Override
			public void run()
				{		
				synchronized (render)
				{
				render.moveBackward();
				
				currentBookmark = render.getCurrentBookmark();
				
				// The listener gets the renderer's bookmark string together with the value from
				// cfiBookmark before the pages rotate.
				Bookmark bookmark = new Bookmark(currentBookmark, render.cfiBookmark(currentBookmark));
				listener.onPrev(bookmark);
				
				// Backward rotation: old current becomes next, old prev becomes current, and the
				// old next object becomes the prev slot to redraw; slots A,B,C for
				// prev,current,next become C,A,B.
				Page tempPage = nextPage;
				nextPage = currentPage;
				currentPage = prevPage;
				prevPage = tempPage;
			
				if (!render.isInFirstPage())
					{
					setState(BitmapProviderState.RENDERING_PREV);
					render.moveBackward();
					render(prevPage);
					render.moveForward();
					}

				setState(BitmapProviderState.IDLE);
				}
				}
			}).start();
		}
	
	public void gotoNext()
		{
		new Thread(new Runnable()
			{
			@Override
			public void run()
				{	
				synchronized (render)
				{
				render.moveForward();
				
				currentBookmark = render.getCurrentBookmark();
				
				Bookmark bookmark = new Bookmark(currentBookmark, render.cfiBookmark(currentBookmark));
				listener.onNext(bookmark);
				
				// Forward rotation: old current becomes prev, old next becomes current, and the
				// old prev object becomes the next slot to redraw; slots A,B,C become B,C,A.
				Page tempPage = prevPage;
				prevPage = currentPage;
				currentPage = nextPage;
				nextPage = tempPage;
				
				if (!render.isInLastPage())
					{
					setState(BitmapProviderState.RENDERING_NEXT);
					render.moveForward();
					render(nextPage);
					render.moveBackward();
					}
	
				setState(BitmapProviderState.IDLE);	
				}
				}
			}).start();
		}
	

	/**
	 * Draws scaledPage at fitScale times relativeScale and overwrites the caller's Point with
	 * (translate + fit offset) times the scale; for example, x 10, fitTranslate.x 20 and scale 2
	 * give x 60.
	 */
	public void scaledRender(float relativeScale, Point relativeTranslate)
		{
		setFitData(scaledPage);
		
		relativeTranslate.set((int)((relativeTranslate.x + scaledPage.fitTranslate.x)  * relativeScale), (int)((relativeTranslate.y + scaledPage.fitTranslate.y) * relativeScale));

		render.render(scaledPage.bitmap, new Point(viewportSize.x, viewportSize.y), scaledPage.bitmap.getWidth(), scaledPage.fitScale*relativeScale, relativeTranslate, true);
		}
	
	/**
	 * Picks the scale at which the page's natural size fits the viewport and centres the page on
	 * the axis with spare room; for example, viewport 1000x800 and page 500x800 give fitScale 1,
	 * landscape true and dx (1000-500)/2=250.
	 */
	private void setFitData(Page page)
		{
		RectF naturalSize = render.getNaturalSize();
		// true when the page is centered horizontally, false when centered vertically
		boolean landscape = true;
		
		// For a wide page the width is fitted first; for example, viewport 1000x800 and page
		// 1000x500 give fitScale 1, the height 500 fits, landscape turns false and
		// dy=(800-500)/2=150.
		if (naturalSize.right > naturalSize.bottom)
			{
			page.fitScale = (float) viewportSize.x/ (float) naturalSize.right;
			if (naturalSize.bottom * page.fitScale > viewportSize.y)
				page.fitScale = (float) viewportSize.y/ (float) naturalSize.bottom;
			else
				landscape = false;
			}
		else
			{
			page.fitScale = (float) viewportSize.y/ (float) naturalSize.bottom;
			if (naturalSize.right * page.fitScale > viewportSize.x)
				{
				page.fitScale = (float) viewportSize.x/ (float) naturalSize.right;
				landscape = false;
				}
			}
		
		if (landscape)
			{
			float dx = (viewportSize.x - naturalSize.right * page.fitScale) / 2.0f;
			page.fitTranslate.set((int) dx, 0);	
			}
		else
			{
			float dy = (viewportSize.y - naturalSize.bottom * page.fitScale) / 2.0f;
			page.fitTranslate.set(0, (int) dy);
			}	
		}
	
	/**
	 * Draws only while the page's bitmap exists and is not recycled, so after release it does
	 * nothing; non-zoomable formats draw at viewport size, and zoomable ones first recompute the
	 * fit scale and offset.
	 */
	public void render(Page page)
		{
		if (page.bitmap != null && !page.bitmap.isRecycled())
			{
			if (!render.getBook().getFormat().isZoomable())
				{
				render.render(page.bitmap, viewportSize, page.bitmap.getWidth());
				}
			else
				{
				setFitData(page);
				render.render(page.bitmap, viewportSize, page.bitmap.getWidth(),
						page.fitScale, page.fitTranslate, true);
				}
			}
		}
	
	/**
	 * The listener is called synchronously on the caller's thread.
	 */
	private void setState(BitmapProviderState newState)
		{
		state = newState;
		listener.onStateChanged(state);
		}
	
	/**
	 * Recycles and drops all four bitmaps; after this, render skips every page.
	 */
	public void release()
		{
		if (prevPage.bitmap != null)
			{
			prevPage.bitmap.recycle();
			prevPage.bitmap = null;
			}
		if (currentPage.bitmap != null)
			{
			currentPage.bitmap.recycle();
			currentPage.bitmap = null;
			}
		if (nextPage.bitmap != null)
			{
			nextPage.bitmap.recycle();
			nextPage.bitmap = null;
			}
		if (scaledPage.bitmap != null)
			{
			scaledPage.bitmap.recycle();
			scaledPage.bitmap = null;
			}
		}

	}
