/*
 * Listener contract receiving the event that carries loaded newsletter pages.
 */
package com.evlalio.leamos.events.interfaces

import com.evlalio.leamos.events.events.NewsletterLoadedEvent

interface NewletterListener {
    fun onEvent(newsletterPages: NewsletterLoadedEvent)
}
