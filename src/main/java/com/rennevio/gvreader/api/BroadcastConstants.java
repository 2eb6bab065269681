/*
 * Defines the shared vocabulary for analytics broadcasts. It holds an action string, a MIME type
 * string, the key under which an event's kind is stored, integer codes for each kind of event, and
 * the keys for its payload values. These are plain compile-time constants, so senders and
 * receivers must agree on every value.
 */
package com.rennevio.gvreader.api;

public interface BroadcastConstants {
    String BROADCAST_ACTION = "com.rennevio.gvreader.analytics.BROADCAST_ACTION";
    String BROADCAST_MIME_TYPE = "gvreader/analytics";
    String BROADCAST_TYPE = "BROADCAST_TYPE";

    /**
     * The event codes run consecutively from 0 to 17 and must stay distinct. Renumbering one
     * breaks any receiver that switches on the old number.
     */
    int BROADCAST_TYPE_BOOK_VISIBLE = 0;
    int BROADCAST_TYPE_BOOK_INVISIBLE = 1;
    int BROADCAST_TYPE_NAV_BY_GESTURE = 2;
    int BROADCAST_TYPE_NAV_BY_SLIDER = 3;
    int BROADCAST_TYPE_NAV_BY_BOOKMARK = 4;
    int BROADCAST_TYPE_HIGHLIGHT = 5;
    int BROADCAST_TYPE_HIGHLIGHT_ADD = 6;
    int BROADCAST_TYPE_HIGHLIGHT_REMOVE = 7;
    int BROADCAST_TYPE_BOOKMARK_ADD = 8;
    int BROADCAST_TYPE_BOOKMARK_REMOVE = 9;
    int BROADCAST_TYPE_FONT = 10;
    int BROADCAST_TYPE_BRIGHTNESS = 11;
    int BROADCAST_TYPE_NIGHT = 12;
    int BROADCAST_TYPE_NAV_BY_LINK = 13;
    int BROADCAST_TYPE_PAGE = 14;
    int BROADCAST_TYPE_ERROR = 15;
    int BROADCAST_TYPE_MEMORY_ERROR = 16;
    int BROADCAST_TYPE_LOAN_ID = 17;

    /**
     * Each payload key string is identical to its constant's name.
     */
    String EXTRA_ID = "EXTRA_ID";
    String EXTRA_TIMESTAMP = "EXTRA_TIMESTAMP";
    String EXTRA_LOCATION = "EXTRA_LOCATION";
    String EXTRA_PAGE = "EXTRA_PAGE";
    String EXTRA_PAGE_COUNT = "EXTRA_PAGE_COUNT";
    String EXTRA_BOOKMARK = "EXTRA_BOOKMARK";
    String EXTRA_FONT = "EXTRA_FONT";
    String EXTRA_BRIGHTNESS = "EXTRA_BRIGHTNESS";
    String EXTRA_NIGHT = "EXTRA_NIGHT";
    String EXTRA_HIGHLIGHT = "EXTRA_HIGHLIGHT";
    String EXTRA_ERROR = "EXTRA_ERROR";
    String EXTRA_FATAL_ERROR = "EXTRA_FATAL_ERROR";
    String EXTRA_LOAN_ID = "EXTRA_LOAN_ID";
}
