/*
 * Retrofit interface whose single call builds a GET request for a video, sending the media id and
 * application as query parameters and returning an unexecuted Call of VideoResult.
 */
package com.evlalio.leamos.videoplayer

import com.evlalio.leamos.videoplayer.models.VideoResult
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface VideoPlayerService {

    @GET("/v1/jwplayer/video")
    fun getVideo(
        @Query("media_id") mediaId: String,
        @Query("application") application: String
    ): Call<VideoResult>
}
