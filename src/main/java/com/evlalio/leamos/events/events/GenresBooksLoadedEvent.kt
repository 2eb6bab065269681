/*
 * Event pairing a genre title with the books loaded for it.
 */
package com.evlalio.leamos.events.events

import com.evlalio.leamos.models.Book
import java.util.ArrayList

class GenresBooksLoadedEvent(val genreTitle: String, val books: ArrayList<Book>)
