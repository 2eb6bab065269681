/*
 * Supplies the engine's Dagger bindings: the engine itself as its config, an OkHttp client that
 * tags every request with the session, and a Retrofit service built on both.
 */
package io.audioengine.mobile

import com.evlalio.leamos.R
import com.squareup.moshi.Moshi
import dagger.Module
import dagger.Provides
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * The content server's client. The server is the app's one server setting (server_url); baseUrl
 * keeps the API version path that follows the root. Each request carries the session key.
 */
@Module
class AudioEngineModule(private val baseUrl: String, private val audioEngine: AudioEngine) {

    @Provides
    fun provideEngineConfig(): AudioEngineConfig {
        // The engine object itself serves as the AudioEngineConfig binding.
        return audioEngine
    }

    @Provides
    fun provideOkHttpClient(): OkHttpClient {
        // header() replaces any Session-Key already set, and a null session id is sent as an empty
        // value rather than leaving the header off.
        return OkHttpClient.Builder()
                .addInterceptor { chain ->
                    chain.proceed(chain.request().newBuilder()
                            .header("Session-Key", audioEngine.sessionId() ?: "")
                            .build())
                }
                .build()
    }

    @Provides
    fun provideRetrofit(okHttpClient: OkHttpClient, moshi: Moshi): Retrofit {
        val root = audioEngine.context().getString(R.string.server_url)
        // If baseUrl starts with AUDIO_ENGINE_ROOT, that part is swapped for server_url, so ROOT +
        // "api/" becomes server_url + "api/"; otherwise baseUrl is appended whole. Retrofit
        // rejects a base URL that doesn't end in "/".
        return Retrofit.Builder()
                .baseUrl(root + baseUrl.removePrefix(BuildConfig.AUDIO_ENGINE_ROOT))
                .client(okHttpClient)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
    }

    @Provides
    fun provideAudioEngineService(retrofit: Retrofit): AudioEngineService {
        return retrofit.create(AudioEngineService::class.java)
    }
}
