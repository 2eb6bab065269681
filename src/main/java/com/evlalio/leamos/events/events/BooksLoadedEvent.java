/*
 * Holds one collection id, fixed at construction and returned unchanged; null passes through as
 * given.
 */
package com.evlalio.leamos.events.events;

public class BooksLoadedEvent {

    private final String mCollectionId;

    public BooksLoadedEvent(String collectionId) {
        this.mCollectionId = collectionId;
    }

    public String getCollectionId() {
        return mCollectionId;
    }

}
