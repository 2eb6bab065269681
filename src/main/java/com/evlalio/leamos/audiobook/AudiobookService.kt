/*
 * Retrofit API with one GET that fetches an account's audiobook details as a FindAwayResult.
 */
package com.evlalio.leamos.audiobook

import com.evlalio.leamos.audiobook.models.FindAwayResult

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

interface AudiobookService {

	@GET("/v4/accounts/{accountId}/audiobooks/{audiobookId}")
	fun getAudiobook(@Path("accountId") accountId: String, @Path("audiobookId") audiobookId: String): Call<FindAwayResult>

}
