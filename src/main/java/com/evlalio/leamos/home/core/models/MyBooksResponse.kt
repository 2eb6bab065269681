/*
 * Wraps the user's book list, which arrives under the JSON key items.
 */
package com.evlalio.leamos.home.core.models

import com.google.gson.annotations.SerializedName

class MyBooksResponse(
    @SerializedName("items")
    val items: ArrayList<Book>
)
