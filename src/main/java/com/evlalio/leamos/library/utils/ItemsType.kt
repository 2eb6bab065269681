/*
 * Declares a single top-level string constant, "items_type", for keyed lookups.
 */
package com.evlalio.leamos.library.utils

const val ITEMS_TYPE = "items_type"
