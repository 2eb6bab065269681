/*
 * Page size and starting position, sent inside each Search request body.
 */
package com.evlalio.leamos.search.core.models

class Paginate(val size: Int, val from: Int)
