/*
 * Declares two Retrofit GET endpoints; because the paths start with "/", they resolve from the
 * host root of the client's base URL.
 */
package com.evlalio.leamos.home.modules.books

import com.evlalio.leamos.home.core.models.MyBooksResponse
import com.evlalio.leamos.home.core.models.NewHomeResponse
import retrofit2.Call
import retrofit2.http.GET

interface BooksService {

    @GET("/metadata/leamos/leamos-texto.json")
    fun getHomeData(): Call<NewHomeResponse>

    @GET("/v1/links?app=leamos&stock_release=0")
    fun getMyBooks(): Call<MyBooksResponse>
}
