/*
 * Retrofit GET endpoints, one reading a fixed audiobook catalogue JSON file and one querying the
 * user's links for this app.
 */
package com.evlalio.leamos.home.modules.audiobooks

import com.evlalio.leamos.home.core.models.MyBooksResponse
import com.evlalio.leamos.home.core.models.NewHomeResponse
import retrofit2.Call
import retrofit2.http.GET

interface AudiobooksService {

    @GET("/metadata/leamos/leamos-audiolibros.json")
    fun getAudioData(): Call<NewHomeResponse>

    @GET("/v1/links?app=leamos&stock_release=0")
    fun getMyAudios(): Call<MyBooksResponse>
}
