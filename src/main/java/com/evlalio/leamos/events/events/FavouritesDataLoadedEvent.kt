/*
 * Event that carries the list of favourite books once loaded.
 */
package com.evlalio.leamos.events.events

import com.evlalio.leamos.models.Book
import java.util.ArrayList

class FavouritesDataLoadedEvent(val books: ArrayList<Book>)
