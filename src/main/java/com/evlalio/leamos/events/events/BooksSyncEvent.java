/*
 * Carries no data, so its type alone is the whole signal.
 */
package com.evlalio.leamos.events.events;

public class BooksSyncEvent {

    public BooksSyncEvent() {
    }

}
