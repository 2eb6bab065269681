/*
 * Listener contract for finished-book events; @Throws lets Java implementers throw
 * InterruptedException.
 */
package com.evlalio.leamos.events.interfaces

import com.evlalio.leamos.events.events.MarkBookAsFinishedEvent

interface BookMarkedAsListener {
    @Throws(InterruptedException::class)
    fun onEvent(event: MarkBookAsFinishedEvent)
}
