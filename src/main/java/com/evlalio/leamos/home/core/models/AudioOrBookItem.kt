/*
 * Home feed entry for audio or book content; it adds isbn to the NewHomeItem fields.
 */
package com.evlalio.leamos.home.core.models

class AudioOrBookItem (
    override val id: Any,
    val isbn: String,
    override val title: String,
    override val author: String,
    override var description: String,
    override val image: String,
    override val type: String
) : NewHomeItem
