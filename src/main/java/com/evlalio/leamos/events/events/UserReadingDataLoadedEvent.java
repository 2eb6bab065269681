/*
 * Carries no data; receivers react to its type alone.
 */
package com.evlalio.leamos.events.events;

public class UserReadingDataLoadedEvent {

    public UserReadingDataLoadedEvent() {
    }

}
