package com.evlalio.leamos.search.core.models

data class Genre(val id: String,
                 val title: String,
                 var imageUrl: String = "http://static.reader.example/images/genres/${id}.png") {
    /**
     * Builds from the shared Genre model, deriving imageUrl from id like the default.
     */
    constructor(gGenre: com.evlalio.leamos.models.Genre) : this(gGenre.id, gGenre.title, "http://static.reader.example/images/genres/${gGenre.id}.png")
}
