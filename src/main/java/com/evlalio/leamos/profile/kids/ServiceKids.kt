/*
 * Declares the Retrofit GET calls for the kids flag and the kids collections.
 */
package com.evlalio.leamos.profile.kids

import com.evlalio.leamos.leamoskids.CollectionsKids
import retrofit2.Call
import retrofit2.http.GET

internal interface ServiceKids {
    @GET("/v1/kids")
    fun getKids(): Call<KidsProfile>

    /**
     * Changes use GET with query set=1 or set=0; replies parse as KidsProfile.
     */
    @GET("/v1/kids?set=1")
    fun enableKids(): Call<KidsProfile>

    @GET("/v1/kids?set=0")
    fun disableKids(): Call<KidsProfile>

    @GET("/v1/collections?&client=leamos_ar&infantil=1")
    fun getCollectionsKids(): Call<CollectionsKids>
}
