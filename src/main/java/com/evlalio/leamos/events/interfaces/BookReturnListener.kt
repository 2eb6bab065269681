/*
 * Listener overloading onEvent for a book just returned versus one already returned.
 */
package com.evlalio.leamos.events.interfaces

import com.evlalio.leamos.events.events.BookAlreadyReturnedEvent
import com.evlalio.leamos.events.events.BookReturnedEvent

interface BookReturnListener {
    fun onEvent(returned: BookReturnedEvent)
    fun onEvent(returned: BookAlreadyReturnedEvent)
}
