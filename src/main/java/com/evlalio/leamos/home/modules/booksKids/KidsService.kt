/*
 * Declares two Retrofit GET endpoints, exposed as property getters: the user's kids book links and
 * the kids home metadata.
 */
package com.evlalio.leamos.home.modules.booksKids

import com.evlalio.leamos.home.core.models.MyBooksResponse
import com.evlalio.leamos.home.core.models.NewHomeResponse
import retrofit2.Call
import retrofit2.http.GET

interface KidsService {

    @get:GET("/v1/links?app=leamos&stock_release=0")
    val myKidsData: Call<MyBooksResponse>

    @get:GET("/metadata/leamos/kids.json")
    val kidsHomeData: Call<NewHomeResponse>
}
