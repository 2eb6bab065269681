/*
 * Common shape of home entries; only description can be reassigned.
 */
package com.evlalio.leamos.home.core.models

interface NewHomeItem {
    val id: Any
    val title: String
    val author: String
    var description: String
    val image: String
    val type: String
}
