/*
 * Carries one query string, stored and returned exactly as given, without trimming or checks.
 */
package com.evlalio.leamos.events.events;

public class SearchPerformedEvent {

    private final String mQuery;

    public SearchPerformedEvent(String query) {
        this.mQuery = query;
    }

    public String getQuery() {
        return mQuery;
    }

}
