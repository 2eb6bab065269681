/*
 * Supplies Moshi built from a fresh builder; neither method is scoped, so each request runs them
 * again.
 */
package io.audioengine.mobile

import com.squareup.moshi.Moshi
import dagger.Module
import dagger.Provides

/**
 * JSON parsing of the content server's answers.
 */
@Module
class ParsingModule {

    @Provides
    fun provideMoshiBuilder(): Moshi.Builder {
        return Moshi.Builder()
    }

    @Provides
    fun provideMoshi(builder: Moshi.Builder): Moshi {
        return builder.build()
    }
}
