package com.rennevio.gvreader.rmsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.rennevio.gvreader.entities.Book;
import com.rennevio.gvreader.entities.HighlightItem;
import com.rennevio.gvreader.entities.SearchMatch;
import com.rennevio.gvreader.entities.Settings;
import com.rennevio.gvreader.entities.TOCItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Combines the JNI Library calls with RMSDK specific classes. 
 *
 */
public class RMSDKRenderer extends RMSDKProxy {
	
	static {
		// DRMWorkflows loads the same library. The runtime ignores a repeated load.
		System.loadLibrary("gvreader");
	}  
	
	/**
	 * Native handle. A value of 0 means there is none, either because creation failed or because
	 * release has run.
	 */
	private long host;
	private Book book;
	private SearchListener searchListener = null;
	
	public RMSDKRenderer(Settings settings, Context ctx
						, ErrorHandler eh, int highlightColor) 
			throws RMSDKException {
		
		super(ctx, eh);	
		book = settings.getBook();
		// A zero host stops construction with RMSDKException before setInitParams uses it.
		host = createHost(book.getPath(), settings.getProduct(), settings.getVersion());	
		if(host == 0)
			throw new RMSDKException("can't create host");
		
		setInitParams(settings.getMatches(), highlightColor);
	}
	
	private void setInitParams(List<SearchMatch> matches, int highlightColor) {
		// add highlights for this book
		List<HighlightItem> hl = book.getReadingInfo().getHighlightList();
		// Placeholder only; each pass of the loop overwrites it with the id returned by
		// addHighlight.
		int highlightID = HighlightType.NONE.getId();
		for(HighlightItem a : hl) {
			// Saved highlights use the SELECTION kind and get the given color. The search matches
			// below use ANNOTATION and get no color call.
			highlightID = addHighlight(host, HighlightType.SELECTION.getId()
							, a.getBookmarkFrom().getDefault(), a.getBookmarkTo().getDefault());
			setHighlightColor(host, HighlightType.SELECTION.getId()
							, highlightID, highlightColor);
		}
		
		// add search matches range from annotations
		for(SearchMatch m : matches)
			addHighlight(host, HighlightType.ANNOTATION.getId()
							, m.getBookmarkStart(), m.getBookmarkEnd());
		
		// set library font size
		setFontSize( book.getReadingInfo().getFontSize() );		
		
		// set margins
		Rect r = book.getReadingInfo().getMargins();
		// The native order is top, right, bottom, left.
		setMargins(r.top, r.right, r.bottom, r.left);
		
		//Go to reading bookmark if it's valid, or to the current one if not
		String aux = book.getReadingInfo().getReadingBookmark();
		// Falls back to the current native position when there is no saved bookmark or it is no
		// longer valid. Navigation happens only after the font size and margins are set.
		if(aux == null || !isBookmarkValid(aux))
			aux = getCurrentBookmark(host);
		gotoBookmark(host, aux);
	}
	
	public Book getBook() {
		return book;
	}
	
	public synchronized void updateHighlightColor(int highlightColor) {
		// Removes every SELECTION highlight and rebuilds only those stored in the reading info
		// list. Highlights added through addHighlight but not stored there are dropped.
		removeAllHighlights(host, HighlightType.SELECTION.getId());
		List<HighlightItem> hl = book.getReadingInfo().getHighlightList();
		int highlightID = HighlightType.NONE.getId();
		for(HighlightItem a : hl) {
			highlightID = addHighlight(host, HighlightType.SELECTION.getId()
							, a.getBookmarkFrom().getDefault(), a.getBookmarkTo().getDefault());
			setHighlightColor(host, HighlightType.SELECTION.getId()
							, highlightID, highlightColor);
		}
	}
	
	public synchronized void render(Bitmap bitmap, Point size, int nextPage) {
		render(host, bitmap, size.x, size.y, nextPage);
	}
	
	/**
	 * Renders a page in a bitmap
	 * @param bitmap The bitmap to render into
	 * @param size The size of the bitmap
	 * @param nextPage The page to render, passed to the native renderer
	 * @param currentScale The current zoom value applied to the bitmap
	 * @param fixedTranslate The translation applied to the current bitmap when being displayed
	 * @param needsMatrixPreparation True to render preserving the current matrix
	 */
	public synchronized void render(Bitmap bitmap, Point size, int nextPage
			, float currentScale, Point fixedTranslate, boolean needsMatrixPreparation) {
		
		if(needsMatrixPreparation)
			renderPreserveMatrix(host, bitmap, size.x, size.y, nextPage
								, currentScale, fixedTranslate.x, fixedTranslate.y);
		else
			render(host, bitmap, size.x, size.y, nextPage
								, currentScale, fixedTranslate.x, fixedTranslate.y);		
	}
		
	public synchronized void moveBackward() {
		moveBackward(host);
	}
	
	public synchronized void moveForward() {
		moveForward(host);
	}
	
	/**
	 * @return The current bookmark
	 */
	public synchronized String getCurrentBookmark() {
		return getCurrentBookmark(host);
	}

	/**
	 * 
	 * @return The bookmark of the beginning of the screen
	 */
	public String getScreenBeginBookmark() {
		// Not synchronized, and neither are isInFirstPage, isInLastPage, both addHighlight
		// methods, isRangeInCurrentPage, canCopy, getLicenseExpiration, getLoanId and release.
		// They can run while another thread holds the lock inside a native call.
		return getScreenBeginBookmark(host);
	}
	
	/**
	 * @param bookmark String representing a bookmark
	 * @return If the bookmark refers to a valid location in the book
	 */
	public synchronized boolean isBookmarkValid(String bookmark) {
		return isBookmarkValid(host, bookmark);
	}
	
	/**
	 * @param bookmark String representing a bookmark
	 */
	public synchronized void gotoBookmark(String bookmark) {
		gotoBookmark(host, bookmark);
	}
	
	/**
	 * 
	 * @param bookmark The bookmark in Adobe format
	 * @return The same bookmark in CFI format
	 */
	public synchronized String cfiBookmark(String bookmark) {
		return cfiBookmark(host, bookmark);
	}
	
	public boolean isInFirstPage() {
		return isInFirstPage(host);
	}
	
	public boolean isInLastPage() {
		return isInLastPage(host);
	}
	
	public synchronized void setFontSize(float fontSize) {
		setFontSize(host, fontSize);
	}
	
	public synchronized void setMargins(int margin_top, int margin_right, int margin_bottom, int margin_left) {
		// Margins come in as ints from a Rect and are widened to float for the native call.
		setMargins(host, (float)margin_top, (float)margin_right, (float)margin_bottom, (float)margin_left);
	}
	
	public synchronized RectF getNaturalSize() {
		RectF bounds = new RectF();
		getNaturalSize(host, bounds);
		return bounds;
	}
	
	public synchronized TOCItem getTOC() {
		return getTOC(host);
	}
		
	/**
	 * @return The number of pages of the current book
	 */
	public synchronized int getPagesCount() {
		return getPagesCount(host);
	}
	
	/**
	 * @return The first bookmark of a page
	 */
	public synchronized String getLocationFromPage(int page) {
		return getLocationFromPage(host, page);
	}
	
	public synchronized double getPageFromLocation(String bookmark) {
		return getPageFromLocation(host, bookmark);
	}
	
	/**
	 * @return The page number of the first page shown on screen
	 */
	public synchronized double getPageFromScreenBeginning() {
		return getPageFromScreenBeginning(host);
	}

	/**
	 * 
	 * @return The page numbers of the pages shown on screen (if they are two), or the number of only one page, or 0 if the page is not still known.
	 */
	public synchronized int[] getPageNumbersForScreen() {
		int[] result = getPageNumbersForScreen(host);
		// A null from native code becomes {0,0}, so callers never receive null.
		if(result == null)
			result = new int[]{0,0};
		return result;
	}
	
	public synchronized ArrayList<SearchMatch> search(String query
											, SearchListener listener) {
		// The listener is kept after search returns. onSearchProgress and cancelSearch use it
		// until the next search replaces it.
		searchListener = listener;
		return search(host, query);
	}
	
	public synchronized void removeSearchHighlights() {
		// Search results use the ACTIVE and ANNOTATION kinds, so SELECTION highlights are left
		// untouched.
		removeAllHighlights(host, HighlightType.ACTIVE.getId());
		removeAllHighlights(host, HighlightType.ANNOTATION.getId());
	}	
	
	public int addHighlight(double startX, double startY
			, double endX, double endY, List<String> rects) {
		return addHighlight(host, HighlightType.SELECTION.getId(), startX
							, startY, endX, endY, rects);
	}	
	
	/**
	 * Paints in the reader the text between start and end
	 * @param bookmarkFrom
	 * @param bookmarkTo
	 * @return ID of the highlight if complete successfully
	 */
	public int addHighlight(String bookmarkFrom, String bookmarkTo) {
		return addHighlight(host, HighlightType.SELECTION.getId()
							, bookmarkFrom, bookmarkTo);
	}
	
	/**
	 * Removes an annontation from the list and from the image
	 * @param index
	 */
	public synchronized void removeHighlight(int index) {
		removeHighlight(host, HighlightType.SELECTION.getId(), index);
	}
	
	public synchronized int getHighlightColor(int index) {
		return getHighlightColor(host, HighlightType.SELECTION.getId()
									, index);
	}
	
	public synchronized void setHighlightColor(int index, int displayColor) {
		setHighlightColor(host, HighlightType.SELECTION.getId(), index
				, displayColor);
	}
	
	public synchronized int getHighlightRects(float xLeft, float yTop
											, float xRight, float yBottom
											, List<RectF> rects) {
		return getHighlightRects(host, xLeft, yTop
								, xRight, yBottom, rects);
	}
	
	public synchronized boolean isHighlightValid(HighlightItem item) {
		// Valid only when both ends resolve in the current book.
		return isBookmarkValid(host, item.getBookmarkFrom().getDefault())
				&& isBookmarkValid(host, item.getBookmarkTo().getDefault());
	}
	
	public boolean isRangeInCurrentPage(String bookmarkFrom, String bookmarkTo) {
		return isRangeInCurrentPage(host, bookmarkFrom, bookmarkTo);
	}
	
	public synchronized RectF[] getRectByPoint(float x, float y) {
		// Both rectangles are allocated here and filled in place by the native call.
		RectF[] temp = new RectF[] {new RectF(), new RectF()};
		getRectByPoint(host, x, y, temp[0], temp[1]);
		return temp;
	}
	
	/**
	 * 
	 * @param x x coordinate of the point
	 * @param y y coordinate of the point
	 * @return The absolute Url of a link present in that place if exists, null otherwise
	 */
	public synchronized String getLink(float x, float y) {
		return getLink(host, x, y);
	}
	public synchronized void gotoUrl(String url) {
		
	}
	
	public synchronized void onSearchProgress(int prog) {
		if(searchListener !=null)
			searchListener.onSearchProgress(prog);
	}
	
	/**
	 * With no listener set, this returns false.
	 */
	public boolean cancelSearch() {
		if(searchListener != null)
			return searchListener.cancel();
		return false;
	}
	
	public boolean canCopy() {
		return canCopy(host);
	}
	
	public long getLicenseExpiration() {
		return getLicenseExpiration(host);
	}
	
	public String getLoanId() {
		return getLoanId(host);
	}	

	/**
	 * Calling this twice is harmless: host is zeroed after the first release, so later calls skip
	 * the native release.
	 */
	public void release() {
		if(host != 0) {
			release(host);
			Log.w(RMSDKRenderer.class.getName()
				, "Host has been released!!");
			host = 0;
		}
	}
	
	public static String getRMSDKVersion() {
		return nativeGetRMSDKVersion();
	}
	
	/**
	 * The constructor treats a result of 0 as failure.
	 */
	private native long createHost(String path, String product, String version);
	
	private native TOCItem getTOC(long host);
	
	private native int getPagesCount(long host);
	
	private native String getLocationFromPage(long host, int pageNumber);
	
	private native double getPageFromLocation(long host, String bookmark);
	
	private native double getPageFromScreenBeginning(long host);
	
	private native String getCurrentBookmark(long host);
	
	private native String getScreenBeginBookmark(long host);
	
	private native boolean isBookmarkValid(long host, String bookmark);

	private native boolean gotoBookmark(long host, String bookmark);
	
	private native String cfiBookmark(long host, String bookmark);
	
	private native void render(long host, Bitmap bmt, int width, int height
			, int nextPage);
	
	private native void render(long host, Bitmap bmt, int width, int height

			, int nextPage, float zoom, int xTranslate, int yTranslate);
	
	private native void renderPreserveMatrix(long host, Bitmap bmt, int width, int height

			, int nextPage, float zoom, int xTranslate, int yTranslate);
	
	private native void removeAllHighlights(long host, int flag);
	
	private native void removeHighlight(long host, int flag, int highlightID);
	
	private native void setFontSize(long host, float fontSize);
	
	private native void setMargins(long host, float top, float right
								, float bottom, float left);
	
	private native void moveBackward(long host);

	private native void moveForward(long host);
	
	private native void getNaturalSize(long host, RectF bounds);
	
	private native int[] getPageNumbersForScreen(long host);
	
	private native boolean isInFirstPage(long host);

	private native boolean isInLastPage(long host);
	
	private native boolean canCopy(long host);
	
	private native long getLicenseExpiration(long host);
	
	private native String getLoanId(long host);
	
	private native ArrayList<SearchMatch> search(long host, String query);

	private native int addHighlight(long host, int flag, double startX
									, double startY, double endX, double endY
									, List<String> rects);
	
	private native void release(long host);
	
	/**
	 * Returns the highlight id that setHighlightColor and removeHighlight expect.
	 */
	private native int addHighlight(long host, int flag, String bookmarkFrom
									, String bookmarkTo);
	
	private native int getHighlightColor(long host, int highlightType
											, int highlightID);
	
	private native void setHighlightColor(long host, int highlightType, int index
									, int displayColor);
	
	private native int getHighlightRects(long host, float xLeft, float yTop
										, float xRight, float yBottom
										, List<RectF> rects);
	
	private native boolean isRangeInCurrentPage(long host, String bookmarkFrom
										, String bookmarkTo);
	
	private native void getRectByPoint(long host, float x, float y, RectF rect1, RectF rect2);
	
	private native String getLink(long host, float x, float y);
	
	private static native String nativeGetRMSDKVersion();
}
