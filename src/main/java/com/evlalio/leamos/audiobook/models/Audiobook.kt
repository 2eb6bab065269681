/*
 * Audiobook with its id, title and ordered chapter list.
 */
package com.evlalio.leamos.audiobook.models

class Audiobook(
    val id: String,
    val title: String,
    val chapters: ArrayList<Chapter>
)
