/*
 * Carries no data; its type alone serves as the signal.
 */
package com.evlalio.leamos.events.events;

public class NewsletterLoadedEvent {

    public NewsletterLoadedEvent() {
    }

}
