package com.evlalio.leamos.recommendation

import com.google.gson.JsonElement
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

/** Access points for receiving users' book recommendations */
interface RecommendationService {

  /**
   * Query user's book recommendations.
   *
   * @param accountId Account id.
   */
  @GET("/v1/book/{id}")
  fun getRecommendation(@Path(value = "id") accountId: String): Call<JsonElement>
}
