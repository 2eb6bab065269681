/*
 * Retrofit endpoint that fetches one collection's JSON by id, putting colId into the file name and
 * returning a Call that has not run yet.
 */
package com.evlalio.leamos.home.components

import com.evlalio.leamos.home.core.models.CollectionNewHome
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

interface CollectionService {
    @GET("/metadata/leamos/collection-{colId}.json")
    fun getItemsFromCollection(@Path("colId") colId:String ): Call<CollectionNewHome>
}
