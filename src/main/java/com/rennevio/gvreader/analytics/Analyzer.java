/*
 * Reader event callbacks for analytics: visibility, navigation, highlights, bookmarks, display
 * settings, page progress, loan id and errors. NavigationMethod records how a jump passed to
 * onGoto was triggered.
 */
package com.rennevio.gvreader.analytics;

import com.rennevio.gvreader.entities.Bookmark;
import com.rennevio.gvreader.entities.HighlightItem;
import com.rennevio.gvreader.entities.TOCItem;

public interface Analyzer {
  /**
   * Tells onGoto whether a jump came from a gesture, the slider, a bookmark or a link.
   */
  public enum NavigationMethod {
    GESTURE, SLIDER, BOOKMARK, LINK
  }

  void onBookVisible();
  void onBookInvisible();
  void onGoto(Bookmark location, NavigationMethod method);
  void onHighlight(HighlightItem highlightItem);
  void onHighlightAdded(HighlightItem highlightItem);
  void onHighlightRemoved(HighlightItem highlightItem);
  void onBookmarkAdded(TOCItem bookmark);
  void onBookmarkRemoved(TOCItem bookmark);
  void onFontSizeChanged(float multiplier);
  void onBrightnessChanged(float brightness);
  void onNightModeChanged(boolean enabled);
  void onPageUpdate(int inBookPage, int pageCount);
  void onLoanIdObtained(String loanId);
  void onError(String details, boolean fatal);
  void onMemoryError();
}
