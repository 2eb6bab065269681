/*
 * Event reporting a book's current page and total page count.
 */
package com.evlalio.leamos.events.events

import android.content.Context
import com.evlalio.leamos.models.Book

class BookPageLoadedEvent(val context: Context?, val book: Book, val currentPage: Int, val totalPages: Int)
