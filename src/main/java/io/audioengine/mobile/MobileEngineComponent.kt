/*
 * The graph's only entry point: inject fills an AudioEngine's injected members, and @Singleton
 * bindings are shared within one component.
 */
package io.audioengine.mobile

import dagger.Component
import javax.inject.Singleton

/**
 * The engine's object graph; DaggerMobileEngineComponent builds it.
 */
@Singleton
@Component(modules = [AudioEngineModule::class, ParsingModule::class, ApplicationModule::class,
    DatabaseModule::class, PlaybackModule::class])
interface MobileEngineComponent {
    fun inject(audioEngine: AudioEngine)
}
