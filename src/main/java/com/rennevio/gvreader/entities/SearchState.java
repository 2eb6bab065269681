/*
 * Tracks the current search term and its matches. executeSearch reports whether a term differs
 * from the last one, so callers can run a fresh search only when the term changes.
 */
package com.rennevio.gvreader.entities;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchState implements Serializable {

    private static final long serialVersionUID = -5820766193617526567L;

    private String searchString;
    private ArrayList<SearchMatch> searchMatches;

    public SearchState() {
        searchString = "";
        searchMatches = new ArrayList<>();
    }

    public String getSearchString() {
        return searchString;
    }

    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }

    public ArrayList<SearchMatch> getSearchMatches() {
        return searchMatches;
    }

    /**
     * Copies into the existing list instead of keeping the argument, so a list obtained from
     * getSearchMatches stays current. A null argument throws.
     */
    public void setSearchMatches(ArrayList<SearchMatch> searchMatches) {
        this.searchMatches.clear();
        this.searchMatches.addAll(searchMatches);
    }

    public void reset() {
        searchString = "";
        searchMatches.clear();
    }

    // Returns true if it is a new search
    public boolean executeSearch(String text) {
        // Null text leaves the state untouched and is reported as not new.
        if (text == null) {
            return false;
        }

        // First search
        if (searchString == null) {
            searchString = text;
            return true;
        }

        // The comparison is exact and case-sensitive, so "Fox" after "fox" counts as new. Old
        // matches are not cleared here.
        boolean newSearch = !searchString.equals(text);
        if (newSearch) {
            searchString = text;
        }

        return newSearch;
    }
}
