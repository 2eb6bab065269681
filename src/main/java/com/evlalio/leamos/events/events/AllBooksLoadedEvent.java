/*
 * Holds one collection id, fixed at construction and returned unchanged by its getter; null passes
 * through as given.
 */
package com.evlalio.leamos.events.events;

public class AllBooksLoadedEvent {

    private final String mCollectionId;

    public AllBooksLoadedEvent(String collectionId) {
        this.mCollectionId = collectionId;
    }

    public String getCollectionId() {
        return mCollectionId;
    }

}
