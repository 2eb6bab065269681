package io.audioengine.mobile

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import rx.Observable

/**
 * The content server's API under the engine's base URL.
 */
interface AudioEngineService {

    @GET("content/{contentId}")
    fun content(@Path("contentId") contentId: String): Observable<Response<ContentResponse>>

    @POST("content/{contentId}/playlist")
    fun playlist(@Path("contentId") contentId: String, @Body playlistRequest: PlaylistRequest): Observable<Response<Playlist>>

    /**
     * Body of the content endpoint.
     */
    class ContentResponse(private val content: Content? = null) {
        fun content(): Content? = content
    }
}
