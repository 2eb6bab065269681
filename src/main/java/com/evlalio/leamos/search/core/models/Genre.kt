/*
 * Search-side genre whose image URL is built from the server URL and the id.
 */
package com.evlalio.leamos.search.core.models

import com.evlalio.leamos.utils.Network.UrlsFactory

data class Genre(val id: String,
                 val title: String,
                 var imageUrl: String = "${UrlsFactory.getServerUrl()}images/genres/${id}.png") {
    /**
     * Copies from the other Genre type and always builds the URL the same way, for example id "7"
     * gives server URL + "images/genres/7.png".
     */
    constructor(gGenre: com.evlalio.leamos.models.Genre) : this(gGenre.id, gGenre.title, "${UrlsFactory.getServerUrl()}images/genres/${gGenre.id}.png")
}
