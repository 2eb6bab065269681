/*
 * Listener contract receiving one callback per loaded book page event.
 */
package com.evlalio.leamos.events.interfaces

import com.evlalio.leamos.events.events.BookPageLoadedEvent

interface BookPagesListener {
    fun onEvent(event: BookPageLoadedEvent)
}
