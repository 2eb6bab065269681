/*
 * Event carrying the single book to be marked as finished.
 */
package com.evlalio.leamos.events.events

import com.evlalio.leamos.models.Book

class MarkBookAsFinishedEvent(val book: Book)
