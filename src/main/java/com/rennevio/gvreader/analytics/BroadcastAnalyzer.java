/*
 * Reports each Analyzer event as an ordered broadcast to receivers inside the app's own package.
 * Every intent carries the same action, the MIME type gvreader/analytics and an integer
 * BROADCAST_TYPE; all but onMemoryError also carry EXTRA_ID and a millisecond EXTRA_TIMESTAMP.
 * Object payloads are turned into JSON strings with Gson, and simple values go in as plain extras.
 */
package com.rennevio.gvreader.analytics;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.rennevio.gvreader.entities.Bookmark;
import com.rennevio.gvreader.entities.HighlightItem;
import com.rennevio.gvreader.entities.TOCItem;

public class BroadcastAnalyzer implements Analyzer {
  /**
   * Sent as EXTRA_ID with every event except onMemoryError.
   */
  private String id;
  private Context ctx;
  /**
   * Turns Bookmark, HighlightItem and TOCItem objects into JSON strings for the extras.
   */
  private Gson gson = new Gson();
  
  public BroadcastAnalyzer(Context ctx, String id) {
    this.ctx = ctx;
    this.id = id;
  }
  
  /**
   * BROADCAST_TYPE 0, with id and timestamp only.
   */
  @Override
  public void onBookVisible() {
    Intent intent = new Intent();
    intent.setAction("com.rennevio.gvreader.analytics.BROADCAST_ACTION");
    // Receivers must declare this MIME type in their intent filter to match.
    intent.setType("gvreader/analytics");
    intent.putExtra("BROADCAST_TYPE", 0);
    // Delivery is limited to components of the sending app's package.
    intent.setPackage(ctx.getPackageName());
    intent.putExtra("EXTRA_ID", id);
    intent.putExtra("EXTRA_TIMESTAMP", System.currentTimeMillis());
    
    // Null permission means receivers need no permission; ordered delivery hands the intent to
    // receivers one at a time.
    ctx.sendOrderedBroadcast(intent, null);
  }

  /**
   * BROADCAST_TYPE 1, otherwise built the same way as onBookVisible.
   */
  @Override
  public void onBookInvisible() {
    Intent intent = new Intent();
    intent.setAction("com.rennevio.gvreader.analytics.BROADCAST_ACTION");
    intent.setType("gvreader/analytics");
    intent.putExtra("BROADCAST_TYPE", 1);
    intent.setPackage(ctx.getPackageName());
    intent.putExtra("EXTRA_ID", id);
    intent.putExtra("EXTRA_TIMESTAMP", System.currentTimeMillis());
    
    ctx.sendOrderedBroadcast(intent, null);
  }

  @Override
  public void onGoto(Bookmark location, NavigationMethod method) {
    Intent intent = new Intent();
    intent.setAction("com.rennevio.gvreader.analytics.BROADCAST_ACTION");
    intent.setType("gvreader/analytics");
    intent.putExtra("EXTRA_ID", id);
    intent.putExtra("EXTRA_TIMESTAMP", System.currentTimeMillis());
    intent.putExtra("EXTRA_LOCATION", gson.toJson(location));
    
    int type;
    // GESTURE sends 2, SLIDER 3 and LINK 13; BOOKMARK and any other value send 4.
    switch (method) {
    case GESTURE:
      type = 2;
      break;
      
    case SLIDER:
      type = 3;
      break;
      
    case LINK:
      type = 13;
      break;
      
    case BOOKMARK:
    default:
      type = 4;
    }
    
    intent.putExtra("BROADCAST_TYPE", type);
    intent.setPackage(ctx.getPackageName());
    
    ctx.sendOrderedBroadcast(intent, null);
  }

  /**
   * BROADCAST_TYPE 5, with the highlight as JSON in EXTRA_HIGHLIGHT.
   */
  @Override
  public void onHighlight(HighlightItem highlightItem) {
    Intent intent = new Intent();
    intent.setAction("com.rennevio.gvreader.analytics.BROADCAST_ACTION");
    intent.setType("gvreader/analytics");
    intent.putExtra("BROADCAST_TYPE", 5);
    intent.setPackage(ctx.getPackageName());
    intent.putExtra("EXTRA_ID", id);
    intent.putExtra("EXTRA_TIMESTAMP", System.currentTimeMillis());
    intent.putExtra("EXTRA_HIGHLIGHT", gson.toJson(highlightItem));
    
    ctx.sendOrderedBroadcast(intent, null);
  }

  /**
   * BROADCAST_TYPE 6, with the same EXTRA_HIGHLIGHT payload as onHighlight.
   */
  @Override
  public void onHighlightAdded(HighlightItem highlightItem) {
    Intent intent = new Intent();
    intent.setAction("com.rennevio.gvreader.analytics.BROADCAST_ACTION");
    intent.setType("gvreader/analytics");
    intent.putExtra("BROADCAST_TYPE", 6);
    intent.setPackage(ctx.getPackageName());
    intent.putExtra("EXTRA_ID", id);
    intent.putExtra("EXTRA_TIMESTAMP", System.currentTimeMillis());
    intent.putExtra("EXTRA_HIGHLIGHT", gson.toJson(highlightItem));

    ctx.sendOrderedBroadcast(intent, null);
  }

  /**
   * BROADCAST_TYPE 7, with the removed highlight as JSON in EXTRA_HIGHLIGHT.
   */
  @Override
  public void onHighlightRemoved(HighlightItem highlightItem) {
    Intent intent = new Intent();
    intent.setAction("com.rennevio.gvreader.analytics.BROADCAST_ACTION");
    intent.setType("gvreader/analytics");
    intent.putExtra("BROADCAST_TYPE", 7);
    intent.setPackage(ctx.getPackageName());
    intent.putExtra("EXTRA_ID", id);
    intent.putExtra("EXTRA_TIMESTAMP", System.currentTimeMillis());
    intent.putExtra("EXTRA_HIGHLIGHT", gson.toJson(highlightItem));

    ctx.sendOrderedBroadcast(intent, null);
  }

  /**
   * BROADCAST_TYPE 8, with the TOCItem as JSON in EXTRA_BOOKMARK.
   */
  @Override
  public void onBookmarkAdded(TOCItem bookmark) {
    Intent intent = new Intent();
    intent.setAction("com.rennevio.gvreader.analytics.BROADCAST_ACTION");
    intent.setType("gvreader/analytics");
    intent.putExtra("EXTRA_ID", id);
    intent.putExtra("EXTRA_TIMESTAMP", System.currentTimeMillis());
    intent.putExtra("BROADCAST_TYPE", 8);
    intent.setPackage(ctx.getPackageName());
    intent.putExtra("EXTRA_BOOKMARK", gson.toJson(bookmark));
    
    ctx.sendOrderedBroadcast(intent, null);
  }

  /**
   * BROADCAST_TYPE 9, with the same EXTRA_BOOKMARK payload as onBookmarkAdded.
   */
  @Override
  public void onBookmarkRemoved(TOCItem bookmark) {
    Intent intent = new Intent();
    intent.setAction("com.rennevio.gvreader.analytics.BROADCAST_ACTION");
    intent.setType("gvreader/analytics");
    intent.putExtra("EXTRA_ID", id);
    intent.putExtra("EXTRA_TIMESTAMP", System.currentTimeMillis());
    intent.putExtra("BROADCAST_TYPE", 9);
    intent.setPackage(ctx.getPackageName());
    intent.putExtra("EXTRA_BOOKMARK", gson.toJson(bookmark));
    
    ctx.sendOrderedBroadcast(intent, null);
  }

  /**
   * BROADCAST_TYPE 10, with the raw float multiplier in EXTRA_FONT.
   */
  @Override
  public void onFontSizeChanged(float multiplier) {
    Intent intent = new Intent();
    intent.setAction("com.rennevio.gvreader.analytics.BROADCAST_ACTION");
    intent.setType("gvreader/analytics");
    intent.putExtra("EXTRA_ID", id);
    intent.putExtra("EXTRA_TIMESTAMP", System.currentTimeMillis());
    intent.putExtra("BROADCAST_TYPE", 10);
    intent.setPackage(ctx.getPackageName());
    intent.putExtra("EXTRA_FONT", multiplier);
    
    ctx.sendOrderedBroadcast(intent, null);
  }

  /**
   * BROADCAST_TYPE 11, with the float brightness in EXTRA_BRIGHTNESS.
   */
  @Override
  public void onBrightnessChanged(float brightness) {
    Intent intent = new Intent();
    intent.setAction("com.rennevio.gvreader.analytics.BROADCAST_ACTION");
    intent.setType("gvreader/analytics");
    intent.putExtra("EXTRA_ID", id);
    intent.putExtra("EXTRA_TIMESTAMP", System.currentTimeMillis());
    intent.putExtra("BROADCAST_TYPE", 11);
    intent.setPackage(ctx.getPackageName());
    intent.putExtra("EXTRA_BRIGHTNESS", brightness);
    
    ctx.sendOrderedBroadcast(intent, null);
  }

  /**
   * BROADCAST_TYPE 12, with the boolean state in EXTRA_NIGHT.
   */
  @Override
  public void onNightModeChanged(boolean enabled) {
    Intent intent = new Intent();
    intent.setAction("com.rennevio.gvreader.analytics.BROADCAST_ACTION");
    intent.setType("gvreader/analytics");
    intent.putExtra("EXTRA_ID", id);
    intent.putExtra("EXTRA_TIMESTAMP", System.currentTimeMillis());
    intent.putExtra("BROADCAST_TYPE", 12);
    intent.setPackage(ctx.getPackageName());
    intent.putExtra("EXTRA_NIGHT", enabled);
    
    ctx.sendOrderedBroadcast(intent, null);
  }

  /**
   * BROADCAST_TYPE 14, with the page number in EXTRA_PAGE and the total in EXTRA_PAGE_COUNT.
   */
  @Override
  public void onPageUpdate(int inBookPage, int pageCount) {
    Intent intent = new Intent();
    intent.setAction("com.rennevio.gvreader.analytics.BROADCAST_ACTION");
    intent.setType("gvreader/analytics");
    intent.putExtra("EXTRA_ID", id);
    intent.putExtra("EXTRA_TIMESTAMP", System.currentTimeMillis());
    intent.putExtra("BROADCAST_TYPE", 14);
    intent.setPackage(ctx.getPackageName());
    intent.putExtra("EXTRA_PAGE", inBookPage);
    intent.putExtra("EXTRA_PAGE_COUNT", pageCount);
    
    ctx.sendOrderedBroadcast(intent, null);
  }

  /**
   * BROADCAST_TYPE 17, with the loan id string in EXTRA_LOAN_ID.
   */
  @Override
  public void onLoanIdObtained(String loanId) {
    Intent intent = new Intent();
    intent.setAction("com.rennevio.gvreader.analytics.BROADCAST_ACTION");
    intent.setType("gvreader/analytics");
    intent.putExtra("EXTRA_ID", id);
    intent.putExtra("EXTRA_TIMESTAMP", System.currentTimeMillis());
    intent.putExtra("BROADCAST_TYPE", 17);
    intent.setPackage(ctx.getPackageName());
    intent.putExtra("EXTRA_LOAN_ID", loanId);
    
    ctx.sendOrderedBroadcast(intent, null);
  }

  /**
   * BROADCAST_TYPE 15, with the message in EXTRA_ERROR and the boolean EXTRA_FATAL_ERROR.
   */
  @Override
  public void onError(String details, boolean fatal) {
    Intent intent = new Intent();
    intent.setAction("com.rennevio.gvreader.analytics.BROADCAST_ACTION");
    intent.setType("gvreader/analytics");
    intent.putExtra("EXTRA_ID", id);
    intent.putExtra("EXTRA_TIMESTAMP", System.currentTimeMillis());
    intent.putExtra("BROADCAST_TYPE", 15);
    intent.setPackage(ctx.getPackageName());
    intent.putExtra("EXTRA_ERROR", details);
    intent.putExtra("EXTRA_FATAL_ERROR", fatal);
    
    ctx.sendOrderedBroadcast(intent, null);
  }

  /**
   * BROADCAST_TYPE 16 carries only the timestamp and no EXTRA_ID.
   */
  @Override
  public void onMemoryError() {
    Intent intent = new Intent();
    intent.setAction("com.rennevio.gvreader.analytics.BROADCAST_ACTION");
    intent.setType("gvreader/analytics");
    intent.putExtra("BROADCAST_TYPE", 16);
    intent.setPackage(ctx.getPackageName());
    intent.putExtra("EXTRA_TIMESTAMP", System.currentTimeMillis());
    
    ctx.sendOrderedBroadcast(intent, null);
  }
}
