/*
 * Retrofit GET endpoints, one reading a fixed articles catalogue JSON file and one querying the
 * user's links for this app.
 */
package com.evlalio.leamos.home.modules.articles

import com.evlalio.leamos.home.core.models.MyBooksResponse
import com.evlalio.leamos.home.core.models.NewHomeResponse
import retrofit2.Call
import retrofit2.http.GET

interface ArticlesService {

    @GET("/metadata/leamos/leamos-articulos.json")
    fun getArticleData(): Call<NewHomeResponse>

    @GET("/v1/links?app=leamos&stock_release=0")
    fun getMyArticles(): Call<MyBooksResponse>
}
