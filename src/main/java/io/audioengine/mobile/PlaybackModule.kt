/*
 * Looks up the audio and power system services on the injected context at each request, with no
 * scoping.
 */
package io.audioengine.mobile

import android.content.Context
import android.media.AudioManager
import android.os.PowerManager
import dagger.Module
import dagger.Provides

/**
 * The system services the media player uses.
 */
@Module
class PlaybackModule {

    @Provides
    fun provideAudioManager(context: Context): AudioManager {
        // Casting to a non-null type throws if getSystemService returns null, so a missing service
        // fails here.
        return context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    @Provides
    fun providePowerManager(context: Context): PowerManager {
        return context.getSystemService(Context.POWER_SERVICE) as PowerManager
    }
}
