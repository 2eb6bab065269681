/*
 * Listener overloading onEvent for the loaded genre list and for one genre's books.
 */
package com.evlalio.leamos.events.interfaces

import com.evlalio.leamos.events.events.GenresBooksLoadedEvent
import com.evlalio.leamos.events.events.GenresLoadedEvent

interface GenreListener {
    fun onEvent(genres: GenresLoadedEvent)
    fun onEvent(genres: GenresBooksLoadedEvent)
}
