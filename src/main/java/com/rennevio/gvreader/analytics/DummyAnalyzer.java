/*
 * Analyzer that discards every event, so the reader can run without reporting anything. The only
 * exception is onMemoryError, which writes an error-level log entry tagged with the class's
 * canonical name; every other callback has an empty body and ignores its arguments.
 */
package com.rennevio.gvreader.analytics;

import android.util.Log;

import com.rennevio.gvreader.entities.Bookmark;
import com.rennevio.gvreader.entities.HighlightItem;
import com.rennevio.gvreader.entities.TOCItem;

public class DummyAnalyzer implements Analyzer {

  @Override
  public void onBookVisible() {
    
  }

  @Override
  public void onBookInvisible() {
    
  }

  @Override
  public void onGoto(Bookmark location, NavigationMethod method) {
    
  }

  @Override
  public void onHighlight(HighlightItem highlightItem) {
    
  }

  @Override
  public void onHighlightAdded(HighlightItem highlightItem) {
    
  }

  @Override
  public void onHighlightRemoved(HighlightItem highlightItem) {
    
  }

  @Override
  public void onFontSizeChanged(float multiplier) {
    
  }

  @Override
  public void onBrightnessChanged(float brightness) {
    
  }

  @Override
  public void onNightModeChanged(boolean enabled) {
    
  }

  @Override
  public void onPageUpdate(int inBookPage, int pageCount) {
    
  }

  @Override
  public void onLoanIdObtained(String loanId) {
    
  }

  @Override
  public void onError(String details, boolean fatal) {
    
  }

  /**
   * The one callback with an effect: a log line at error level, sent nowhere else.
   */
  @Override
  public void onMemoryError() {
    Log.e(getClass().getCanonicalName(), "onMemoryError");
    
  }

  @Override
  public void onBookmarkAdded(TOCItem bookmark) {
    
  }

  @Override
  public void onBookmarkRemoved(TOCItem bookmark) {
  
  }
  
}
